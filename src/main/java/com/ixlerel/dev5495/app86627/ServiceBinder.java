/*
 * Wraps a service in a weak reference for binding; the reference can yield null once the service
 * is gone, so readers must check it.
 */
package com.ixlerel.dev5495.app86627;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Returned by a service's onBind; the bound screen reads the service from serviceReference.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
