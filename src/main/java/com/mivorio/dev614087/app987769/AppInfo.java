/*
 * Gives the app's display name from the label resource id that getAppNameResId reads out of the
 * application info.
 */
package com.mivorio.dev614087.app987769;

import android.content.Context;

/**
 * The app's name, for share texts that have no track to name.
 */
final class AppInfo {
    private AppInfo() {
    }

    /** The string resource of the app's label, or 0 when the label is plain text. */
    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getName(Context context, int labelRes) {
        // A positive id is read as a string resource; 0 falls back to the package manager's label,
        // which also covers a plain-text label.
        return labelRes > 0 ? context.getString(labelRes)
                : context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
