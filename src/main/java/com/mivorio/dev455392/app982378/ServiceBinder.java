/*
 * Binder that holds its service only through a weak reference, so the binder alone doesn't keep
 * the service reachable.
 */
package com.mivorio.dev455392.app982378;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
