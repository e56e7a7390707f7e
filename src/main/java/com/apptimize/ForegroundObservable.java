package com.apptimize;

/**
 * Takes a listener of the app's launch, background and return steps.
 */
public interface ForegroundObservable {
    void addListener(ForegroundListener listener);
}
