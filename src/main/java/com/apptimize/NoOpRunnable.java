/*
 * A Runnable whose run does nothing, for places that need a task.
 */
package com.apptimize;

final class NoOpRunnable implements Runnable {
    @Override // java.lang.Runnable
    public void run() {
    }
}
