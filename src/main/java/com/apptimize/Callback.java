/*
 * Declares a single no-argument, no-result method, onComplete, for signalling finished work.
 */
package com.apptimize;

public interface Callback {
    void onComplete();
}
