/*
 * Sends HTTP requests described by ApiRequest objects and reports each outcome to a
 * ResponseCallback. The four public entry points wrap a request object around this client and pass
 * it to performRequest. performRequest checks the network gate, opens the connection, sets headers
 * and writes a body when one is present. It then maps the response code to onNotModified,
 * onSuccess or onFailure. Every entry point and performRequest are synchronized on the client, so
 * one instance runs one request at a time. Fixed text such as header names comes from a static
 * table built once at class load.
 */
package com.apptimize;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    /**
     * Table of fixed strings used by index throughout the class; each entry passes through decode
     * once, when the class loads.
     */
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    static final String className = ApiClient.class.getSimpleName();

    /**
     * Read at the start of each request; when it is 0, a 304 or 200 response ends the request
     * after its own callback.
     */
    public static int flowMode;

    final ApiConfig config;
    /**
     * Sent as a request header on every connection.
     */
    final String clientHeader;
    final Random random;
    private final AppInfo appInfo;
    private final Environment environment;
    /**
     * Consulted before any connection is opened; when it says to skip, the callback gets onSkipped
     * and no network work happens.
     */
    private final NetworkAvailabilityGate networkMonitor;

    public ApiClient(ApiConfig config, Random random, AppInfo appInfo, String clientHeader,
            Environment environment,
            NetworkAvailabilityGate networkMonitor) {
        this.config = config;
        this.random = random;
        this.appInfo = appInfo;
        this.clientHeader = clientHeader;
        this.environment = environment;
        this.networkMonitor = networkMonitor;
    }

    /**
     * Reads the whole stream into memory and decodes it with the charset named by strings[0].
     * Malformed JSON is logged and gives null instead of throwing, so callers must check for null;
     * read errors still propagate as IOException.
     */
    JSONObject parseJson(InputStream stream) throws IOException {
        try {
            String jsonString = new String(IoUtils.readFully(stream), strings[0]);
            return new JSONObject(jsonString);
        } catch (JSONException e) {
            SdkLog.error(className, strings[1],
                    e);
            return null;
        }
    }

    /**
     * Builds a client description from the app name and the default label, then sets it, the
     * client header and two constant headers. The cache tag header is added only when a tag is
     * given, so a request without a tag carries no such header.
     */
    private void setHeaders(HttpURLConnection connection, String cacheTag) {
        String clientDescription = strings[9] + appInfo.name;
        clientDescription += strings[3] + CommonUtils.getDefaultLabel();
        connection.setRequestProperty(strings[4], clientDescription);
        connection.setRequestProperty(strings[10], clientHeader);
        connection.setRequestProperty(strings[5], strings[8]);
        connection.setRequestProperty(strings[7], strings[6]);
        if (cacheTag != null) {
            connection.setRequestProperty(strings[2], cacheTag);
        }
    }

    /**
     * Public and not final, so a subclass can replace the connection that performRequest uses. The
     * cast throws ClassCastException for a URL whose connection is not an HttpURLConnection.
     */
    public HttpURLConnection openConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }

    private synchronized <T> void performRequest(ApiRequest<T> request, ResponseCallback<T>
            callback) {
        // flowMode is copied once, so a change made during the request does not alter how this
        // call branches.
        int mode = flowMode;

        // Checked first, so a skipped request opens no connection and reports neither success nor
        // failure.
        if (networkMonitor.shouldSkipUpload()) {
            callback.onSkipped();
            return;
        }

        SdkLog.verbose(className, strings[21] + request.name + strings[18] +
                request.url);

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(request.url);
            urlConnection = openConnection(url);
            setHeaders(urlConnection, request.cacheTag);

            // A default method from the table is set first; a request with a body replaces it with
            // another method below.
            urlConnection.setRequestMethod(strings[22]);

            if (request.body != null) {
                // setDoOutput must be called before getOutputStream, or the output stream cannot
                // be opened.
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod(strings[23]);
                urlConnection.setRequestProperty(strings[16], strings[12]);
                DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
                final byte[] postDataBytes = IoUtils.toBytes(request.body);

                // An empty body is still sent, but it is also reported through the error reporter.
                if (postDataBytes.length == 0) {
                    environment.getErrorReporter().recordEvent(ErrorCode.EMPTY_REQUEST_BODY);
                }

                outputStream.write(postDataBytes);
                outputStream.flush();
                // The stream is closed before getResponseCode, so the request is complete before
                // the response is read.
                outputStream.close();
            }

            int responseCode = urlConnection.getResponseCode();
            // For a 304 there is nothing to parse; with mode 0 the onNotModified call is the only
            // outcome.
            if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                SdkLog.debug(className, strings[14] + request.name);
                callback.onNotModified();
                if (mode == 0) {
                    return;
                }
            }
            // For a 200, the request's own parseResponse reads the body, and onSuccess gets the
            // result with the connection. The finally block disconnects the connection once
            // onSuccess returns, so callbacks must finish with it before returning.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                callback.onSuccess(request.parseResponse(inputStream), urlConnection);
                if (mode == 0) {
                    return;
                }
            }
            // Any other code, for example 404 or 500, is logged with the request name and ends in
            // onFailure.
            SdkLog.info(className, strings[11] + request.name + strings[15] +
                    responseCode);
            callback.onFailure();
        } catch (MalformedURLException e) {
            SdkLog.warn(className, strings[20] + request.name + strings[13],
                    e);
            callback.onFailure();
        } catch (IOException e) {
            SdkLog.warn(className, strings[17] + request.name + strings[19],
                    e);
            callback.onFailure();
        } finally {
            // urlConnection is still null if URL parsing or opening failed, so disconnect runs
            // only on a connection that was opened.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Runs a SyncRequest and returns whatever ConnectionCapture stored in result, or null if it
     * stored nothing. performRequest disconnects in its finally block, so a returned connection
     * has already been disconnected.
     */
    public synchronized HttpURLConnection fetchConnection(final String bodyJson, String
            cacheTag) {
        final AtomicReference<HttpURLConnection> result = new AtomicReference<>();
        performRequest(new SyncRequest(this, bodyJson, cacheTag),
                new ConnectionCapture(this, result));

        return result.get();
    }

    /**
     * Runs a KeySetRequest built from the JSON body; results arrive only through responseCallback.
     */
    public synchronized void fetchKeySet(final String bodyJson, ResponseCallback<Set<String>>
            responseCallback) {
        performRequest(new KeySetRequest(this, bodyJson), responseCallback);
    }

    public synchronized void requestJsonPost(final String bodyJson, String cacheTag,
            ResponseCallback<JSONObject> responseCallback) {
        performRequest(new PostJsonRequest(this, bodyJson, cacheTag), responseCallback);
    }

    /**
     * Unlike the other entry points, here the caller supplies the target URL.
     */
    public synchronized void requestJson(String url, String cacheTag,
            ResponseCallback<JSONObject> responseCallback) {
        performRequest(new JsonRequest(this, url, cacheTag), responseCallback);
    }

    // Strings are stored XOR-encoded with a five-value key
    private static String decode(String encoded) {
        // Each char is XORed with a key chosen by its position modulo 5: index 7 gives 7 % 5 = 2
        // and key 84. XOR undoes itself, so the same loop both encodes and decodes.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 8;
                    break;
                case 2:
                    key = 84;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 53;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // intern returns the pooled instance, so equal decoded strings share one object.
        return new String(chars).intern();
    }
}
