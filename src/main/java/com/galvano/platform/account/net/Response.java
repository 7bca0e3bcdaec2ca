/*
 * Turns one HTTP exchange into exactly one of three outcomes, all decided in the constructors: a
 * JoypleObject, an API error with its JoypleException, or a client-side failure. Only Request
 * creates it, and the getters only read what the constructor set.
 */
package com.galvano.platform.account.net;

import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.model.common.JoypleObject;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

/**
 * The answer to a Request. A 2xx answer gives the JoypleObject read from its JSON. An error
 * answer ({"error":{"code","type"}}) gives its JoypleAPIError and a JoypleException that carries
 * it. A request without a readable answer is a client-side failure: no API error, and the
 * exception is the CONNECTION_ERROR template.
 */
public class Response {

    private final Request request;
    private final int responseCode;
    private final String responseBody;
    private JoypleObject joypleObject;
    private JoypleAPIError apiError;
    private JoypleException exception;

    Response(Request request, int responseCode, String responseBody) {
        this.request = request;
        this.responseCode = responseCode;
        this.responseBody = responseBody;
        // Only 200 to 299 count as success: 204 succeeds, while 304 or 404 take the error way even
        // though connect read a 3xx body from the input stream.
        boolean success = responseCode / 100 == 2;
        JSONObject json;
        try {
            // An empty body is read as "{}", so a 204 still builds an object from an empty JSON.
            json = new JSONObject(responseBody.isEmpty() ? "{}" : responseBody);
            if (success) {
                joypleObject = request.createObject(json);
                return;
            }
        } catch (Exception e) {
            // On success, a body that is not JSON or an object class that cannot be built gives a
            // client-side failure; on an error status, unreadable text falls through with an empty
            // JSON.
            if (success) {
                failOnClient(e);
                return;
            }
            json = new JSONObject();
        }
        JSONObject error = json.optJSONObject("error");
        // A 500 whose body is "<html>" has no error object and gives JoypleAPIError(500,
        // "<html>"); {"error":{"type":"x"}} on a 401 gives code 401 and type "x", the code
        // defaulting to the status and the type to "".
        apiError = error == null ? new JoypleAPIError(responseCode, responseBody)
                : new JoypleAPIError(error.optInt("code", responseCode), error.optString("type"));
        exception = new JoypleException(apiError);
    }

    /** A request that got no answer. */
    Response(Request request, IOException e) {
        this.request = request;
        this.responseCode = -1;
        this.responseBody = "";
        failOnClient(e);
    }

    private void failOnClient(Exception cause) {
        exception = JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.CONNECTION_ERROR);
        // Keeping the cause lets Request.getResponse rethrow an IOException as it is.
        exception.initCause(cause);
    }

    /** The headers one to a line, as "name: value". */
    public static String getArrangeHeaders(Map<String, String> headers) {
        StringBuilder lines = new StringBuilder();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            lines.append(header.getKey()).append(": ").append(header.getValue()).append('\n');
        }
        return lines.toString();
    }

    /** The server's error, or null for a success or a client-side failure. */
    public JoypleAPIError getAPIError() {
        return apiError;
    }

    /** Null unless the request succeeded. */
    public JoypleObject getJoypleObject() {
        return joypleObject;
    }

    public Request getRequest() {
        return request;
    }

    /** Null when the request succeeded. */
    public JoypleException getException() {
        return exception;
    }

    /** The HTTP status, or -1 when no answer came. */
    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    @Override
    public String toString() {
        return "{path:" + request.getApiPath() + ", responseCode:" + responseCode + ", responseBody:" + responseBody + "}";
    }
}
