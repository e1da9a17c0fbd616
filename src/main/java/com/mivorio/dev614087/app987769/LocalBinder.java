/*
 * A binder that carries a weak reference to its service; callers read serviceRef.get(), which is
 * null once the service has been collected.
 */
package com.mivorio.dev614087.app987769;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service returns to the screens bound to it in this process. It holds the service
 * weakly, so a binder kept by the system does not keep the service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
