/*
 * Lists the plugin's command methods; method() returns the constant's own name, so renaming a
 * constant changes the method string sent.
 */
package com.galvano.platform.billing.tstoreutil.pdu;

/**
 * The OneStore plugin's command methods (IapPlugin.sendCommandRequest).
 */
public enum Command {
    request_product_info,
    request_purchase_history,
    change_product_properties,
    check_purchasability;

    /** The method name the command JSON carries. */
    public String method() {
        return name();
    }
}
