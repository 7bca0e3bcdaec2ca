/*
 * Turns each OneStore plugin command into a JSON string made of a method name and a param object,
 * all through one shared builder. The param always has appid and adds action and a product_id
 * array only when they are given, so the product info request carries no product list.
 */
package com.galvano.platform.billing.tstoreutil.helper;

import com.galvano.platform.billing.tstoreutil.pdu.Command;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON of the OneStore plugin's commands (IapPlugin.sendCommandRequest), e.g.
 * {"method":"request_product_info","param":{"appid":"OA00367358"}}.
 */
public class CommandBuilder {

    public String requestProductInfo(String appId) {
        return build(Command.request_product_info, appId, null, null);
    }

    public String requestPurchaseHistory(String appId, String[] productIds) {
        return build(Command.request_purchase_history, appId, null, productIds);
    }

    public String chnageProductProperties(String appId, String action, String[] productIds) {
        return build(Command.change_product_properties, appId, action, productIds);
    }

    public String checkPurchasability(String appId, String[] productIds) {
        return build(Command.check_purchasability, appId, null, productIds);
    }

    /**
     * A null action or null productIds leaves its key out, while an empty array still produces an
     * empty product_id list.
     */
    private String build(Command command, String appId, String action, String[] productIds) {
        try {
            JSONObject param = new JSONObject().put("appid", appId);
            if (action != null) {
                param.put("action", action);
            }
            if (productIds != null) {
                JSONArray ids = new JSONArray();
                for (String productId : productIds) {
                    ids.put(productId);
                }
                param.put("product_id", ids);
            }
            return new JSONObject().put("method", command.method()).put("param", param).toString();
        } catch (JSONException e) {
            // put declares JSONException, so it is rethrown unchecked and the public methods need
            // no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
