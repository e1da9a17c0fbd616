/*
 * Resets three static fields to null by reflection each time the test application is created,
 * before the code under test runs.
 */
package com.mivorio.dev614087.app987769;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The application of every test (robolectric.properties). Robolectric keeps the app's classes
 * loaded from one test to the next, where a device starts each process afresh: this clears the
 * process-wide state the app keeps in static fields, as a new process would have it.
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        clear(LocalBroadcastManager.class, "mInstance");
        clear(AudioCacheService.class, "caches");
        clear(AudioService.class, "instance");
    }

    /**
     * A missing field, or one the reflection cannot write, stops the application's creation with
     * IllegalStateException, so a renamed field shows up at once.
     */
    private static void clear(Class<?> type, String field) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            // The null receiver is used because the fields are static; the second null is the
            // value written.
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
