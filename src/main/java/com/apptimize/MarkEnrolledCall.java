/*
 * Holds a test id; when run, it posts a MarkEnrolledTask through Dispatcher to mark that test as
 * enrolled.
 */
package com.apptimize;

final class MarkEnrolledCall implements Runnable {
    final String id;

    MarkEnrolledCall(String id) {
        this.id = id;
    }

    @Override
    public void run() {
        Dispatcher.post(new MarkEnrolledTask(this));
    }
}
