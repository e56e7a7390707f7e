/*
 * Defers delivery of one Android Message: running this calls the target's dispatch method with
 * that message.
 */
package com.apptimize;

import android.os.Message;

/** Passes a message to a MessageTarget. */
class MessageRunnable implements Runnable {
    final Message message;
    final MessageTarget target;

    MessageRunnable(MessageTarget target, Message message) {
        this.target = target;
        this.message = message;
    }

    @Override
    public void run() {
        target.dispatch(message);
    }
}
