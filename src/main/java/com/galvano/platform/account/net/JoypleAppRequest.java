/*
 * Wraps Request for callers that want the answer as a plain JSONObject. Parameters and the request
 * and body types are collected first and copied into a new Request only when get or post runs,
 * together with the access token Joyple holds at that moment. A RequestAsyncTask then runs it, so
 * the JoypleAppResponse methods are called on the main thread.
 */
package com.galvano.platform.account.net;

import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.ObjectCallback;
import com.galvano.platform.account.internal.Logger;
import com.galvano.platform.account.model.common.JoypleObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request whose JSON answer goes as it is to a JoypleAppResponse. It is an API request (with
 * the user's access token) unless setRequestType says otherwise.
 */
public class JoypleAppRequest {

    private final String uri;
    /**
     * Insertion order is kept and becomes the order of the form or JSON fields; adding a name
     * twice replaces the value but keeps its first position.
     */
    private final Map<String, Object> params = new LinkedHashMap<String, Object>();
    private Request.RequestType requestType = Request.RequestType.API;
    private Request.BodyType bodyType = Request.BodyType.FORM;

    public JoypleAppRequest(String uri) {
        this.uri = uri;
    }

    public void addParameter(String name, Object value) {
        params.put(name, value);
    }

    public void setRequestType(Request.RequestType requestType) {
        this.requestType = requestType;
    }

    public void setBodyType(Request.BodyType bodyType) {
        this.bodyType = bodyType;
    }

    public void get(JoypleAppResponse appResponse) {
        send(Request.Method.GET, appResponse);
    }

    public void post(JoypleAppResponse appResponse) {
        send(Request.Method.POST, appResponse);
    }

    private void send(Request.Method method, final JoypleAppResponse appResponse) {
        // objectClass is JoypleObject itself, so the answer is read into the base type and turned
        // back into JSON below by parsing its toString text.
        Request request = new Request(method, uri, Joyple.getInstance().getAccessToken(), new ObjectCallback<JoypleObject>() {
            @Override
            public void onComplete(JoypleObject object, Response response) {
                try {
                    appResponse.onComplete(new JSONObject(object.toString()), response);
                } catch (JSONException e) {
                    Logger.e(e, "JoypleAppRequest %s: %s", uri, e.getMessage());
                }
            }

            @Override
            public void onError(Response response) {
                appResponse.onError(response);
            }
        }, JoypleObject.class);
        request.setRequestType(requestType);
        request.setBodyType(bodyType);
        for (Map.Entry<String, Object> param : params.entrySet()) {
            request.appendParam(param.getKey(), param.getValue());
        }
        new RequestAsyncTask(request).execute();
    }
}
