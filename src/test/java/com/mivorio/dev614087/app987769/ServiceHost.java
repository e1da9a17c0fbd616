/*
 * Plays the system's part for the app's services under Robolectric. create builds a service,
 * records it by class name and registers its onBind binder for each bind action, so a later
 * bindService with one of those actions reaches it. deliver drains the shadow application's queue
 * of started services, finds or creates each target by the intent's component, and calls
 * onStartCommand with a startId that keeps rising across calls. Services must be created before a
 * screen binds them, and deliver must run after the code that starts them.
 */
package com.mivorio.dev614087.app987769;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * What the system does for the app's services and Robolectric leaves to the test: it creates a
 * service, lets bindService reach it, and hands each intent the app starts to its service,
 * waiting for an IntentService's worker to finish.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    /** Creates the service; bindService reaches it with any of the given actions, or none. */
    <T extends Service> T create(Class<T> type, String... bindActions) {
        // create() runs onCreate, so onBind below is called on a service that is already created.
        T service = Robolectric.buildService(type).create().get();
        // Keyed by class name because deliver looks services up by the intent's component class
        // name; creating the same type twice replaces the earlier entry.
        services.put(type.getName(), service);
        IBinder binder = service.onBind(new Intent(app, type));
        // With no actions, a single null action registers the plain explicit intent, the one an
        // intent built from only the class would match.
        for (String action : bindActions.length > 0 ? bindActions : new String[] {null}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                    new ComponentName(app, type), binder);
        }
        return service;
    }

    /** Creates the two services the screens bind, with the actions they bind them with. */
    AudioService createBoundServices() {
        create(AudioCacheService.class, "com.mivorio.dev614087.app987769.AudioCache.action.START");
        return create(AudioService.class, "com.mivorio.dev614087.app987769.audio.action.START",
                "com.mivorio.dev614087.app987769.audio.action.PLAY");
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> type) {
        return (T) services.get(type.getName());
    }

    /** Delivers every started intent, including those the delivered work starts in turn. */
    void deliver() throws Exception {
        ShadowLooper.idleMainLooper();
        // The queue is read again after every delivery, so intents started by the work just
        // delivered are handled in the same call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Service service = services.get(intent.getComponent().getClassName());
            if (service == null) {
                // A service not created beforehand is created on its first start, and its binder
                // is registered for the null action only.
                service = create(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            }
            // Pre-increment makes the first delivery get startId 1; the count is per host, not per
            // service.
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // An IntentService hands the intent to its own worker looper, so without this the
                // work would not have run before the next intent is read.
                idle((IntentService) service);
            }
            // Results the service posted back to the main thread run here, and they may start
            // further services that the loop then picks up.
            ShadowLooper.idleMainLooper();
        }
    }

    /** Waits until the IntentService's worker has handled all it was given. */
    static void idle(IntentService service) throws ReflectiveOperationException {
        // A missing field throws NoSuchFieldException, which reaches the caller as the declared
        // ReflectiveOperationException.
        Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        shadowOf((Looper) field.get(service)).idle();
    }
}
