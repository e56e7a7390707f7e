/*
 * Bridges one request to its ConfigFetcher: each outcome goes to the matching owner handler, and
 * every outcome except failure first sets the shared success flag, which the fetcher reads after
 * the request returns.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

class ConfigFetchCallback implements ResponseCallback<JSONObject> {
    final AtomicBoolean success;
    final ConfigFetcher owner;
    final String urlHash;
    ConfigFetchCallback(ConfigFetcher owner, AtomicBoolean success, String urlHash) {
        super();
        this.owner = owner;
        this.success = success;
        this.urlHash = urlHash;
    }

    @Override
    public void onSuccess(JSONObject response, HttpURLConnection conn) {
        this.success.set(true);

        // The URL hash is passed along so the fetcher stores the ETag and body under this
        // request's key.
        this.owner.handleResponse(response, conn, this.urlHash);
    }

    @Override
    public void onFailure() {
        this.owner.handleFailure();
    }

    @Override
    public void onNotModified() {
        this.success.set(true);

        this.owner.handleNotModified();
    }

    @Override
    public void onSkipped() {
        this.success.set(true);

        this.owner.handleSkipped();
    }
}
