/*
 * Passes each enrollment and each tracked event unchanged to the ServerMessenger, as a RunObserver
 * that only relays.
 */
package com.apptimize;

import java.util.Map;

class ServerEventForwarder implements RunObserver {
    final ServerMessenger serverMessenger;

    ServerEventForwarder(ServerMessenger serverMessenger) {
        this.serverMessenger = serverMessenger;
    }

    @Override
    public void onEnrolled(long experimentId) {
        serverMessenger.sendEnrollment(experimentId);
    }

    @Override
    public void onTracked(String eventName, EventType eventType, Map<String, Object> metaData) {
        serverMessenger.sendTypedEvent(eventName, eventType, metaData);
    }

}
