/*
 * Binder that a service returns from onBind so a client in the same process can reach the service
 * object through the weak reference.
 */
package com.mivorio.dev453956.app976468;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service instance itself. The reference is weak so a binder held by a
 * client does not keep a destroyed service alive; clients check get() for null.
 */
public class ServiceBinder<S extends Service> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        // The binder never holds the service strongly.
        serviceReference = new WeakReference<>(service);
    }
}
