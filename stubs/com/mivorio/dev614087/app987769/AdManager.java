/*
 * Ad calls here have no effect beyond register's fixed result.
 */
package com.mivorio.dev614087.app987769;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens call. No ad network is reached here: it shows no ad and
 * leaves the ad container empty.
 */
final class AdManager {
    private AdManager() {
    }

    /** Returns 0, registered. */
    static int register(Activity activity) {
        return 0;
    }

    static void loadContentAd(Activity activity, LinearLayout container) {
    }

    static void refresh() {
    }
}
