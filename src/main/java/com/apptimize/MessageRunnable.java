package com.apptimize;

import android.os.Message;

/** Passes a message to a MessageTarget. */
class MessageRunnable implements Runnable {
    final Message message;
    final MessageTarget handler;

    MessageRunnable(MessageTarget handler, Message message) {
        this.handler = handler;
        this.message = message;
    }

    @Override
    public void run() {
        handler.dispatch(message);
    }
}
