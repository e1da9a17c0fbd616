/*
 * Static network checks that read the active network through the context stored by init(); with no
 * context stored, every check reports no connection.
 */
package com.mivorio.dev614087.app987769;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the network. init() keeps the application context the checks need; before it, no
 * network is reported.
 */
final class ConnectivityUtils {
    private static Context context;

    private ConnectivityUtils() {
    }

    static void init(Context anyContext) {
        // The application context is kept rather than the caller's, so a screen that is passed in
        // is not held by this static field.
        context = anyContext.getApplicationContext();
    }

    /** True when any network is connected. */
    static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** True when a connected network is Wi-Fi, or otherwise not metered. */
    static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        // The metered check runs only after activeNetwork() has returned a network, so context is
        // set by then; a connected mobile network that is not metered also counts.
        return info != null && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI
                || !((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).isActiveNetworkMetered());
    }

    private static NetworkInfo activeNetwork() {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
