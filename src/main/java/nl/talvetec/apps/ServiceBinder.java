package nl.talvetec.apps;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for services that run in the app's own process: it hands the bound client the service
 * object itself. The reference is weak so a client holding the binder does not keep a destroyed
 * service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
