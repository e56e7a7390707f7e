/*
 * Reads smallestScreenWidthDp from a Configuration, a field present only from API 13 on.
 */
package com.apptimize;

import android.annotation.TargetApi;
import android.content.res.Configuration;

class ScreenConfig {
    @TargetApi(13)
    public static int smallestWidthDp(Configuration config) {
        return config.smallestScreenWidthDp;
    }
}
