/*
 * Holds the billing server's request paths as constants. Each path begins with a slash so it can
 * follow the server's base URL directly.
 */
package com.galvano.platform.billing;

/**
 * The billing server's requests, as paths on the server that the setting
 * com.galvano.platform.server_url names.
 */
public class GalvanoIabAPI {

    public static final String GALVANO_BILL_MARKETINFO_API = "/bill/market/info";
    public static final String GALVANO_BILL_RESTORE_API = "/bill/payment/restore";
    public static final String GALVANO_BILL_TOKEN_API = "/bill/payment/token";
    public static final String GALVANO_BILL_RECEIPT_API = "/bill/payment/receipt";
}
