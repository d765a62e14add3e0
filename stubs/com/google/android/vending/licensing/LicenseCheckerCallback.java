// Stand-in for the Google Play licensing client's LicenseCheckerCallback, which no registry here serves.
// Only the answer that the stand-in LicenseChecker gives.
package com.google.android.vending.licensing;

/**
 * Declares only dontAllow, where the library's interface also has allow and applicationError.
 */
public interface LicenseCheckerCallback {
    void dontAllow(int policyReason);
}
