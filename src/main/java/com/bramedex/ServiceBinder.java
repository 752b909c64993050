package com.bramedex;

import android.os.Binder;

/**
 * The binder a bound client gets, through which it reaches the service itself.
 *
 * @param <T> the class of the service.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * A client in the same process calls the service object directly through this.
     */
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
