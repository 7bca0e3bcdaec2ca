/*
 * Opens an HTTP connection for an AbstractRequest on a new background thread and reads the status
 * and body. Both are posted to the main looper, where deliver turns them into exactly one call on
 * the GalvanoResponseHandler. GET parameters go in the query string, POST parameters in a
 * form-encoded body. An I/O failure reaches deliver as code -1.
 */
package com.galvano.android.http;

import android.os.Handler;
import android.os.Looper;

import com.galvano.platform.GalvanoResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a request off the main thread and hands its JSON answer to the handler on the main
 * thread. A 2xx answer is a success; any other answer carries {"error":{"code","type"}}. A
 * request that gets no answer fails with GalvanoResponseHandler.NETWORK_ERROR_CODE.
 */
public class JSONRequestRunner {

    /**
     * Applied to both connecting and reading, so a silent server fails the request after about 15
     * seconds in either phase.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final AbstractRequest request;

    public JSONRequestRunner(AbstractRequest.Builder builder) {
        // Built once here: URL and method are fixed now, while parameters still follow the
        // builder's shared map.
        this.request = builder.build();
    }

    public void call(final GalvanoResponseHandler handler) {
        // Created on the calling thread but bound to the main looper, so results reach the handler
        // on the main thread wherever call() was invoked.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code;
                String body;
                try {
                    HttpURLConnection connection = open();
                    code = connection.getResponseCode();
                    // Below 400 the normal stream is read; 400 and above read the error stream,
                    // which may be null and then yields an empty body.
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    body = in == null ? "" : read(in);
                    connection.disconnect();
                } catch (IOException e) {
                    // Any IOException, including a malformed URL when no server is configured,
                    // becomes code -1 with the exception text as body.
                    code = -1;
                    body = e.toString();
                }
                final int responseCode = code;
                final String responseBody = body;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(handler, responseCode, responseBody);
                    }
                });
            }
        }).start();
    }

    private HttpURLConnection open() throws IOException {
        String query = request.getEncodedParameters();
        boolean isGet = request.getMethod() == HttpMethod.GET;
        // The query is appended only for a GET with parameters, so a parameterless GET has no
        // trailing "?".
        String url = isGet && !query.isEmpty() ? request.getUrl() + "?" + query : request.getUrl();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setRequestMethod(request.getMethod().name());
        // POST writes the encoded parameters as the body here, before the caller asks for the
        // response code.
        if (!isGet) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(query.getBytes("UTF-8"));
            out.close();
        }
        return connection;
    }

    /** The whole stream as UTF-8 text; the stream is closed. */
    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads 4 KB at a time until read reports the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    private static void deliver(GalvanoResponseHandler handler, int code, String body) {
        if (code < 0) {
            handler.onFailure(GalvanoResponseHandler.NETWORK_ERROR_CODE, body);
            return;
        }
        try {
            // An empty body is read as {}, so a 204 answer becomes a success with an empty object.
            JSONObject json = new JSONObject(body.isEmpty() ? "{}" : body);
            // Only 2xx counts as success; 3xx and above take the failure path. A body like
            // {"error":{"code":1001,"type":"bad"}} gives onFailure(1001, "bad"); without an error
            // object, the HTTP status and raw body are passed.
            if (code / 100 == 2) {
                handler.onSuccess(json);
            } else {
                JSONObject error = json.optJSONObject("error");
                handler.onFailure(error == null ? code : error.optInt("code", code), error == null ? body : error.optString("type"));
            }
        } catch (JSONException e) {
            // A body that is not JSON fails with the HTTP status, even for a 2xx answer.
            handler.onFailure(code, body);
        }
    }
}
