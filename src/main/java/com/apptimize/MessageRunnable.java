package com.apptimize;

import android.os.Message;

/** Passes a message to a Handler3. */
class MessageRunnable implements Runnable {
    final Message message;
    final Handler3 handler;

    MessageRunnable(Handler3 handler, Message message) {
        this.handler = handler;
        this.message = message;
    }

    @Override
    public void run() {
        handler.dispatch(message);
    }
}
