package com.apptimize;

/**
 * Callback that receives a result.
 */
public interface ResultCallback {
    void onResult(Result result);
}
