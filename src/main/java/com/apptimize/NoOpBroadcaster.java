/*
 * Stands in as a MessageBroadcaster that sends and handles nothing; only getMessenger does work.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

public class NoOpBroadcaster extends MessageBroadcaster {
    private Messenger messenger = null;

    @Override
    public void notifyChanged(String sessionId, long stateId) {

    }

    @Override
    public Messenger getMessenger() {
        if (messenger == null) {
            // new Handler() binds to the calling thread's Looper, so the first call must come from
            // a thread that has one.
            messenger = new Messenger(new Handler());
        }
        return messenger;
    }

    @Override
    public void handleMessage(Message msg) {

    }

    @Override
    public void broadcastMessage(Message msg) {

    }
}
