/*
 * Gives a client bound in the same process its Service; the weak reference does not keep the
 * service alive, so get() can return null.
 */
package com.mivorio.dev653890.app652487;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder handed out by the app's local services; serviceRef gives the bound service. */
public class ServiceBinder extends Binder {
    public final WeakReference<Service> serviceRef;

    public ServiceBinder(Service service) {
        serviceRef = new WeakReference<>(service);
    }
}
