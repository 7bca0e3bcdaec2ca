/*
 * Builds one HTTP call and runs it with HttpURLConnection: apiPath, getHeaders and getRequestBody
 * feed connect, which returns a Response, and send wraps connect, turns an IOException into a
 * client-side Response, stores a successful object and logs. Callers either use getResponse on
 * their own thread, which throws on failure, or give the request to RequestAsyncTask, which calls
 * send in the background and deliver on the main thread. Parameters and both types are read only
 * at sending time, so they must be set before either path starts.
 */
package com.galvano.platform.account.net;

import com.galvano.android.http.JSONRequestRunner;
import com.galvano.platform.GalvanoConfig;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.ObjectCallback;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.internal.JoypleLogger;
import com.galvano.platform.account.model.common.JoypleObject;
import com.galvano.platform.account.model.local.JoypleData;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request to the account server. A path that starts with "/" is joined to the server that the
 * setting com.galvano.platform.server_url names. Every request carries the Authorization header
 * built from the client secret and, unless it is a GUEST request, the access token. The answer
 * is read into the request's JoypleObject type and handed to its ObjectCallback.
 */
public class Request {

    public enum Method {
        GET, POST
    }

    /** GUEST requests carry no access token; API requests carry the user's. */
    public enum RequestType {
        GUEST, API
    }

    /** How POST parameters are sent: form-encoded or as one JSON object. */
    public enum BodyType {
        FORM, JSON
    }

    /**
     * Used for both the connect and the read timeout; each runs on its own, so a slow server can
     * hold the call for about 30 seconds.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final Method method;
    private final String apiPath;
    private final String accessToken;
    /**
     * The constructor binds callback and objectClass to the same T, which is what lets deliver
     * hand createObject's result to onComplete through a raw cast.
     */
    private final ObjectCallback<? extends JoypleObject> callback;
    private final Class<? extends JoypleObject> objectClass;
    private final Map<String, Object> params = new LinkedHashMap<String, Object>();
    private RequestType requestType = RequestType.API;
    private BodyType bodyType = BodyType.FORM;

    /**
     * @param accessToken the user's access token, sent unless the request type is GUEST
     * @param callback    told on the main thread when the request runs in a RequestAsyncTask; may be null
     */
    public <T extends JoypleObject> Request(Method method, String apiPath, String accessToken, ObjectCallback<T> callback, Class<T> objectClass) {
        this.method = method;
        this.apiPath = apiPath;
        this.accessToken = accessToken;
        this.callback = callback;
        this.objectClass = objectClass;
    }

    /**
     * The Authorization header value: the values (client secret, access token and two reserved
     * slots) joined with ":", a null value as "".
     */
    public static String createAuthorizationHeaderValues(String[] values) {
        StringBuilder header = new StringBuilder();
        // With values {"abc", "xyz", "", ""} the loop gives "abc:xyz::"; a colon goes before every
        // value but the first, so four values always give three colons and an empty array gives an
        // empty string.
        for (int i = 0; i < values.length; i++) {
            header.append(i == 0 ? "" : ":").append(values[i] == null ? "" : values[i]);
        }
        return header.toString();
    }

    /** A null value is sent as "". */
    public void appendParam(String name, Object value) {
        // Storing "" instead of null keeps String.valueOf in getRequestBody from writing the word
        // null.
        params.put(name, value == null ? "" : value);
    }

    public void setRequestType(RequestType requestType) {
        this.requestType = requestType;
    }

    public void setBodyType(BodyType bodyType) {
        this.bodyType = bodyType;
    }

    public String getApiPath() {
        return apiPath;
    }

    public Method getMethod() {
        return method;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Map<String, String> getHeaders() {
        // Slot order is client secret, then token; a GUEST request fills the token slot with "",
        // so its header looks the same as one with a null token.
        String[] values = {Joyple.getInstance().getClientSecret(), requestType == RequestType.GUEST ? "" : accessToken, "", ""};
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Authorization", createAuthorizationHeaderValues(values));
        if (method == Method.POST) {
            headers.put("Content-Type", bodyType == BodyType.JSON ? "application/json; charset=UTF-8" : "application/x-www-form-urlencoded; charset=UTF-8");
        }
        return headers;
    }

    /** The parameters as they are sent: a JSON object, or form-encoded (in the query for GET). */
    public String getRequestBody() {
        // JSON is used only for POST; a GET with BodyType.JSON is still form-encoded, because
        // connect puts this text into the query string.
        if (bodyType == BodyType.JSON && method == Method.POST) {
            return new JSONObject(params).toString();
        }
        StringBuilder form = new StringBuilder();
        try {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                // Names and values are URL-encoded in UTF-8: {q: "a b", t: "x&y"} gives
                // "q=a+b&t=x%26y".
                form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return form.toString();
    }

    /**
     * Sends the request on this thread. An error answer throws its JoypleException, and a request
     * that gets no answer throws the IOException.
     */
    public Response getResponse() throws JoypleException, IOException {
        Response response = send();
        JoypleException exception = response.getException();
        if (exception == null) {
            return response;
        }
        // Only a client-side failure whose cause is an IOException rethrows it; a 2xx answer that
        // could not be read has a JSON or reflection cause, so it throws the CONNECTION_ERROR
        // JoypleException, as every API error does.
        if (response.getAPIError() == null && exception.getCause() instanceof IOException) {
            throw (IOException) exception.getCause();
        }
        throw exception;
    }

    /**
     * Sends the request and reads the answer; a request that gets no answer gives a client-side
     * failure. A profile, friend list or user search that arrives is kept in JoypleData.
     */
    Response send() {
        Response response;
        try {
            response = connect();
        } catch (IOException e) {
            response = new Response(this, e);
        }
        // Under RequestAsyncTask this runs in the background before deliver, so a callback already
        // finds the object in JoypleData.
        if (response.getException() == null) {
            JoypleData.getInstance().castAndStoreJoypleObject(response.getJoypleObject());
            JoypleLogger.httpResponseLog(response);
        } else {
            JoypleLogger.httpErrorLog(response);
        }
        return response;
    }

    /** Hands the answer to the callback: onComplete with the object read, or onError. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void deliver(Response response) {
        // With no callback the answer ends here; storing and logging already happened in send.
        if (callback == null) {
            return;
        }
        if (response.getException() == null) {
            ((ObjectCallback) callback).onComplete(response.getJoypleObject(), response);
        } else {
            callback.onError(response);
        }
    }

    /**
     * objectClass needs a public constructor taking a JSONObject; a missing one or an exception
     * inside it surfaces as a ReflectiveOperationException, which Response turns into a
     * client-side failure.
     */
    JoypleObject createObject(JSONObject json) throws ReflectiveOperationException {
        return objectClass.getConstructor(JSONObject.class).newInstance(json);
    }

    private Response connect() throws IOException {
        // A path such as "/app/user/email" is prefixed with the contents server; any other string
        // is used as a full URL.
        String url = apiPath.startsWith("/") ? GalvanoConfig.getContentsServer() + apiPath : apiPath;
        String body = getRequestBody();
        // For GET the form text becomes the query; an empty parameter map adds no "?".
        if (method == Method.GET && !body.isEmpty()) {
            url += "?" + body;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setRequestMethod(method.name());
        for (Map.Entry<String, String> header : getHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        // The body is written only after all headers are set, since request properties can no
        // longer be set once the output stream is opened.
        if (method == Method.POST) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        int code = connection.getResponseCode();
        // Statuses from 400 up are read from the error stream, so an API error body still reaches
        // Response; a null stream gives an empty body.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        String answer = in == null ? "" : JSONRequestRunner.read(in);
        connection.disconnect();
        return new Response(this, code, answer);
    }
}
