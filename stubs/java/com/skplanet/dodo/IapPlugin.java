package com.skplanet.dodo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the SK planet OneStore IAP plugin (com.skplanet.dodo), which is not served here.
 * It knows only the products a test or the example put in (addProduct) and answers on the main
 * thread, as the plugin does. A payment answers "9100" (cancelled, unpaid) unless a test's own call
 * (payNextRequest) made the next one pay; a payment of a product it does not know fails through
 * onError with "-4100".
 */
public class IapPlugin {

    public interface RequestCallback {
        void onResponse(IapResponse response);

        void onError(String identifier, String errorCode, String errorMessage);
    }

    private static final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
    private static boolean payNext;
    private static int requests;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean exited;

    /** Puts a product of the app into the store. */
    public static void addProduct(String id, String name, int price, String kind, int validity) {
        try {
            products.put(id, new JSONObject().put("id", id).put("name", name).put("type", "IAP")
                    .put("kind", kind).put("price", price).put("validity", validity));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Makes the next payment request pay. */
    public static void payNextRequest() {
        payNext = true;
    }

    public static IapPlugin getPlugin(Context context, String mode) {
        // The OneStore plugin uses the mode to pick its development or release server; here
        // context and mode are ignored, and each call gives a new plugin that shares the static
        // products, payNext and request counter.
        return new IapPlugin();
    }

    public void exit() {
        exited = true;
    }

    public Bundle sendCommandRequest(String json, RequestCallback callback) {
        try {
            JSONObject command = new JSONObject(json);
            JSONObject param = command.getJSONObject("param");
            JSONArray ids = param.optJSONArray("product_id");
            JSONArray found = new JSONArray();
            if (ids == null) {
                for (JSONObject product : products.values()) {
                    found.put(product);
                }
            }
            for (int i = 0; ids != null && i < ids.length(); i++) {
                if (products.containsKey(ids.getString(i))) {
                    found.put(products.get(ids.getString(i)));
                }
            }
            return answer(result("0000", command.getString("method"), found), callback);
        } catch (JSONException e) {
            return null;
        }
    }

    public Bundle sendPaymentRequest(String params, RequestCallback callback) {
        // No payment screen opens: the answer depends on payNext alone and is posted to the main
        // thread.
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (String pair : params.split("&")) {
            int eq = pair.indexOf('=');
            values.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        JSONObject product = products.get(values.get("product_id"));
        if (product == null) {
            return error("-4100", "unknown product " + values.get("product_id"), callback);
        }
        try {
            JSONObject result;
            if (payNext) {
                payNext = false;
                result = result("0000", "paid", new JSONArray().put(product))
                        .put("txid", "TX-" + values.get("tid")).put("receipt", "R-" + values.get("tid"));
            } else {
                result = result("9100", "cancelled", new JSONArray());
            }
            return answer(result, callback);
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject result(String code, String message, JSONArray products) throws JSONException {
        return new JSONObject().put("code", code).put("message", message).put("count", products.length()).put("product", products);
    }

    private Bundle answer(JSONObject result, final RequestCallback callback) throws JSONException {
        Bundle request = request();
        if (request == null) {
            return null;
        }
        final IapResponse response = new IapResponse(new JSONObject().put("identifier", request.getString("req.id")).put("result", result).toString());
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(response);
            }
        });
        return request;
    }

    private Bundle error(final String code, final String message, final RequestCallback callback) {
        final Bundle request = request();
        if (request != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(request.getString("req.id"), code, message);
                }
            });
        }
        return request;
    }

    /** The request's receipt; none once the plugin has exited. */
    private Bundle request() {
        if (exited) {
            return null;
        }
        Bundle request = new Bundle();
        request.putString("req.id", "REQ" + (++requests));
        request.putInt("req.rescode", 0);
        request.putString("req.resmsg", "");
        return request;
    }
}
