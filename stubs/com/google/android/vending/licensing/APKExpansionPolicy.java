// Stand-in for the Google Play licensing client's APKExpansionPolicy, which no registry here serves.
// It holds the expansion file URLs of a licence response; the stand-in licence server sends none.
package com.google.android.vending.licensing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class APKExpansionPolicy {
    private final List<String> mExpansionURLs = new ArrayList<>();

    public APKExpansionPolicy(Context context, AESObfuscator obfuscator) {
    }

    public void resetPolicy() {
        mExpansionURLs.clear();
    }

    public int getExpansionURLCount() {
        return mExpansionURLs.size();
    }

    public String getExpansionURL(int index) {
        // An index past the end throws in this stub, where the library returns null.
        return mExpansionURLs.get(index);
    }
}
