package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

class ResponseCallback2 implements ResponseCallback<JSONObject> {
    final AtomicBoolean success;
    final ConfigFetcher owner;
    final String urlsHash;
    ResponseCallback2(ConfigFetcher owner, AtomicBoolean success, String urlsHash) {
        super();
        this.owner = owner;
        this.success = success;
        this.urlsHash = urlsHash;
    }

    @Override
    public void onSuccess(JSONObject response, HttpURLConnection conn) {
        this.success.set(true);

        this.owner.handleResponse(response, conn, this.urlsHash);
    }

    @Override
    public void onFailure() {
        this.owner.handleError();
    }

    @Override
    public void onNotModified() {
        this.success.set(true);

        this.owner.handleComplete();
    }

    @Override
    public void onSkipped() {
        this.success.set(true);

        this.owner.handleTimeout();
    }
}
