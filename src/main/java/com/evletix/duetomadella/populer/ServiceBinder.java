/*
 * Wraps a service instance in a Binder for bound clients. A client reads serviceReference and has
 * to expect get() to return null once the service has been collected.
 */
package com.evletix.duetomadella.populer;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the reference is weak so the binder does not keep a
 * finished service alive.
 */
final class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
