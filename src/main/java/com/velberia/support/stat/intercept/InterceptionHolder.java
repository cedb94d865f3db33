/*
 * Keeps one optional Interception for the whole SDK in a single eager instance.
 */
package com.velberia.support.stat.intercept;

/**
 * Holds the optional Interception that watches the data the SDK sends and receives (none by
 * default).
 */
public class InterceptionHolder {
    private static final InterceptionHolder INSTANCE = new InterceptionHolder();
    /**
     * Volatile so a setter on one thread is seen by the sending thread; null means no
     * interception.
     */
    private volatile Interception interception;

    private InterceptionHolder() {
    }

    public static InterceptionHolder getInstance() {
        return INSTANCE;
    }

    public Interception getInterception() {
        return interception;
    }

    /**
     * Passing null removes the current interception.
     */
    public void setInterception(Interception interception) {
        this.interception = interception;
    }
}
