/*
 * Runnable that carries one editor message into the tracker's message processing when the executor
 * runs it.
 */
package com.apptimize;

import org.json.JSONObject;

class EditorMessageTask implements Runnable {

    final EditorCommandHandler handler;

    final JSONObject message;

    EditorMessageTask(EditorCommandHandler handler, JSONObject message) {
        this.handler = handler;
        this.message = message;
    }

    @Override
    public void run() {
        ViewTracker.processMessage(this.handler.viewTracker, this.message);
    }
}
