package com.apptimize;

import java.util.Map;

class ServerEventForwarder implements RunObserver {
    final ServerMessenger serverMessenger;

    ServerEventForwarder(ServerMessenger serverMessenger) {
        this.serverMessenger = serverMessenger;
    }

    @Override
    public void onEnrolled(long timestamp) {
        serverMessenger.sendTimestamp(timestamp);
    }

    @Override
    public void onTracked(String event, EventType type, Map<String, Object> data) {
        serverMessenger.sendTypedEvent(event, type, data);
    }

}
