/*
 * Plain data filled by ConverterFactory: one identifier plus a Result whose product list holds the
 * answer's Product entries.
 */
package com.galvano.platform.billing.tstoreutil.pdu;

import java.util.ArrayList;
import java.util.List;

/**
 * A OneStore plugin answer (IapResponse content), as ConverterFactory reads it.
 */
public class Response {

    public String identifier;
    public Result result;

    public static class Result {
        /** "0000" on success. */
        public String code;
        public String message;
        public String txid;
        public String receipt;
        /**
         * Starts empty, so callers can iterate it without a null check when the answer lists no
         * products.
         */
        public List<Product> product = new ArrayList<Product>();
    }

    public static class Product {
        public String id;
        public String name;
        public String type;
        public String kind;
        public int price;
        public int validity;
    }
}
