/*
 * Static helpers that build ACTION_VIEW or ACTION_SENDTO intents for addresses and start them,
 * either in any app or only in this one.
 */
package com.mivorio.dev614087.app987769;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands addresses to other apps.
 */
final class IntentHelper {
    private IntentHelper() {
    }

    /** Opens url in another app; throws ActivityNotFoundException when none takes it. */
    static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a context that is not an Activity start the intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The intent for an sms: or smsto: address; scheme is the address's scheme. */
    static Intent buildIntent(Uri uri, String scheme) {
        // Only the smsto scheme gets SENDTO; sms and every other scheme get VIEW.
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /** Opens an address of the app's own scheme in this app; false when no screen takes it. */
    static boolean launchUri(Activity activity, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Setting the package limits the match to this app's own screens, so no other app can take
        // the address.
        intent.setPackage(activity.getPackageName());
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
