/*
 * Turns a billing plugin's JSON answer into a Response through one shared Converter that
 * getConverter hands out. fromJson reads the top-level identifier and the required result object,
 * then copies each entry of the optional product array into a Response.Product, so callers get
 * either a filled Response or null.
 */
package com.galvano.platform.billing.tstoreutil.helper;

import com.galvano.platform.billing.tstoreutil.pdu.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the OneStore plugin's JSON answers into Response.
 */
public class ConverterFactory {

    /**
     * Converter has no fields and fromJson works only on locals, so this single instance serves
     * every caller.
     */
    private static final Converter converter = new Converter();

    public static Converter getConverter() {
        return converter;
    }

    public static class Converter {

        /** The answer, or null when it is not a plugin answer with a result code. */
        public Response fromJson(String json) {
            try {
                JSONObject content = new JSONObject(json);
                // getJSONObject and getString throw JSONException when the key is missing, so an
                // answer without result, or a result without code, gives null; every other field
                // uses opt* and defaults to an empty string or 0.
                JSONObject result = content.getJSONObject("result");
                Response response = new Response();
                response.identifier = content.optString("identifier");
                response.result = new Response.Result();
                response.result.code = result.getString("code");
                response.result.message = result.optString("message");
                response.result.txid = result.optString("txid");
                response.result.receipt = result.optString("receipt");
                // optJSONArray gives null when product is absent or not an array, and the null
                // test in the loop condition then leaves the list empty.
                JSONArray products = result.optJSONArray("product");
                for (int i = 0; products != null && i < products.length(); i++) {
                    JSONObject item = products.getJSONObject(i);
                    Response.Product product = new Response.Product();
                    product.id = item.optString("id");
                    product.name = item.optString("name");
                    product.type = item.optString("type");
                    product.kind = item.optString("kind");
                    product.price = item.optInt("price");
                    product.validity = item.optInt("validity");
                    response.result.product.add(product);
                }
                return response;
            } catch (JSONException e) {
                return null;
            }
        }
    }
}
