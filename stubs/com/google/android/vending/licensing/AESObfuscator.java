// Stand-in for the Google Play licensing client's AESObfuscator, which no registry here serves.
// Only the constructor that SplashScreen calls: the stand-in policy stores nothing to obfuscate.
package com.google.android.vending.licensing;

public class AESObfuscator {
    /**
     * The body is empty in this stub, while the library's constructor derives an AES key from
     * these three arguments.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
