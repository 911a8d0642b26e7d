package com.evneria.AlfarizkiDev;

import android.os.Binder;

/**
 * Handed to bound clients, which call the service's public methods directly.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Gives the service object itself, so the client must run in the service's own process.
     */
    public T getService() {
        return service;
    }
}
