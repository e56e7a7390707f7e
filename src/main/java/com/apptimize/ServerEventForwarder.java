package com.apptimize;

import java.util.Map;

class ServerEventForwarder implements EventListener {
    final ServerMessenger serverMessenger;

    private ServerEventForwarder(ServerMessenger serverMessenger) {
        this.serverMessenger = serverMessenger;
    }

    @Override
    public void onTime(long timestamp) {
        serverMessenger.sendTimestamp(timestamp);
    }

    @Override
    public void onEvent(String event, EventType type, Map<String, Object> data) {
        serverMessenger.sendExperimentEvent(event, type, data);
    }

}
