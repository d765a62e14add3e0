// Stand-in for the Google Play downloader library's Helpers, which no registry here serves:
// the name under which Google Play delivers an expansion file.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

public class Helpers {
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }
}
