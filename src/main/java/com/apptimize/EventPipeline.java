/*
 * Operations of an event pipeline: disabling, pausing and resuming it, setting the event key,
 * submitting events and handling upload results.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

interface EventPipeline {
    void disable();

    boolean isDisabled();

    void pause();

    void resume();

    void setKey(String key);

    void submitEvent(TrackedEvent event, Priority priority);

    void onEventsUploaded(List<JSONObject> data, HttpURLConnection response);
}
