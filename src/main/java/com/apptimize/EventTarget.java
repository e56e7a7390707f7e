/*
 * Lifecycle target that ReflectiveEventDispatcher locks on, reading getStateId after each replayed
 * call.
 */
package com.apptimize;

public interface EventTarget {
    public void start();
    public void stop();
    public void reset();
    public long getStateId();
}
