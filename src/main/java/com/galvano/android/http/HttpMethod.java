/*
 * The two HTTP methods JSONRequestRunner can send, by their wire names.
 */
package com.galvano.android.http;

public enum HttpMethod {
    GET, POST
}
