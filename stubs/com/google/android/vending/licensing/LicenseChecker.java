// Stand-in for the Google Play licensing client's LicenseChecker, which no registry here serves.
// The licence server cannot be reached from here, so every check is refused.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    // the reason given with every refusal: the stand-in server licenses nobody
    public static final int NOT_LICENSED = 1;

    public LicenseChecker(Context context, APKExpansionPolicy policy, String encodedPublicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        // Refuses at once on the calling thread, while the library asks Google Play and answers
        // later.
        callback.dontAllow(NOT_LICENSED);
    }
}
