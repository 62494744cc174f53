/*
 * Computes a value once on first get() through double-checked locking on this instance.
 */
package com.welrovex.chaos.host.account;

/**
 *  Simple lazy evaluation implementation.
 *
 */
public abstract class LazyValue<T> {
    private volatile T value;

    public final T get() {
        if (value == null) {
            synchronized (this) {
                // The second null check inside the lock stops two threads that both saw null from
                // each calling create(); if create() returns null, later calls run it again.
                if (value == null) {
                    value = create();
                }
            }
        }
        return value;
    }

    protected abstract T create();
}
