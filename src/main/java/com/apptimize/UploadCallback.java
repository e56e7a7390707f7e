package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

interface UploadCallback {
    void onStart();

    void onSuccess();

    void onError(String string);

    void onCancel();

    boolean isFinished();

    void onResponse(List<JSONObject> data, HttpURLConnection response);

    void onResult(UploadResult<?, ?> result, UploadContext param);
}
