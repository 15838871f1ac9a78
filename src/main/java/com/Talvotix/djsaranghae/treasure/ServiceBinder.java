package com.Talvotix.djsaranghae.treasure;

import android.os.Binder;

/**
 * Returned from onBind, so a client bound in the same process can call the service directly.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public final T getService() {
        return service;
    }
}
