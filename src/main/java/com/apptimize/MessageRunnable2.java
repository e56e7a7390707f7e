package com.apptimize;

import org.json.JSONObject;

class MessageRunnable2 implements Runnable {

    final EditorCommandHandler syncListener;

    final JSONObject message;

    MessageRunnable2(EditorCommandHandler syncListener, JSONObject jSONObject) {
        this.syncListener = syncListener;
        this.message = jSONObject;
    }

    @Override // java.lang.Runnable
    public void run() {
        ViewTracker.processMessage(this.syncListener.viewTracker, this.message);
    }
}
