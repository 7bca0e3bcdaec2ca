/*
 * Joins key/value pairs into one "key=value&key=value" string, with keys and values appended
 * unchanged in call order.
 */
package com.galvano.platform.billing.tstoreutil.helper;

/**
 * Builds the parameters of a OneStore payment (IapPlugin.sendPaymentRequest) as
 * "key=value&key=value".
 */
public class ParamsBuilder {

    private final StringBuilder params = new StringBuilder();

    public ParamsBuilder put(String key, String value) {
        // The separator goes only between pairs: put("a","1").put("b","2") builds "a=1&b=2", and a
        // builder with no pairs builds an empty string.
        if (params.length() > 0) {
            params.append('&');
        }
        params.append(key).append('=').append(value);
        return this;
    }

    public String build() {
        return params.toString();
    }
}
