/*
 * Holds one HTTP request's URL, method and ordered form parameters, built through Builder. It
 * encodes the parameters for JSONRequestRunner to send as a query string or body. The server
 * prefix is resolved when build() runs, so GalvanoConfig must be set by then.
 */
package com.galvano.android.http;

import com.galvano.platform.GalvanoConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP request with form parameters. A URL that starts with "/" is a path on the server that
 * the setting com.galvano.platform.server_url names.
 */
public class AbstractRequest {

    private final String url;
    private final HttpMethod method;
    private final Map<String, Object> parameters;

    private AbstractRequest(Builder builder) {
        // With server S, the path "/key/info" becomes S + "/key/info"; any other URL is kept as
        // given.
        this.url = builder.url.startsWith("/") ? GalvanoConfig.getContentsServer() + builder.url : builder.url;
        this.method = builder.method;
        // The builder's map itself is kept, not copied, so parameters added to the builder after
        // build() also appear in this request.
        this.parameters = builder.parameters;
    }

    public String getUrl() {
        return url;
    }

    public HttpMethod getMethod() {
        return method;
    }

    /** The parameters as an application/x-www-form-urlencoded string. */
    public String getEncodedParameters() {
        StringBuilder query = new StringBuilder();
        try {
            // Entries come out in insertion order, each key and value URL-encoded: {a: "x y", b:
            // 1} gives "a=x+y&b=1", and no parameters give "".
            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return query.toString();
    }

    public static class Builder {
        private final String url;
        /**
         * GET unless method() is called.
         */
        private HttpMethod method = HttpMethod.GET;
        private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();

        public Builder(String url) {
            this.url = url;
        }

        public Builder method(HttpMethod method) {
            this.method = method;
            return this;
        }

        public Builder addParameters(String key, Object value) {
            // A null value is stored as "" so it encodes as "key="; a repeated key replaces the
            // value but keeps its first position.
            parameters.put(key, value == null ? "" : value);
            return this;
        }

        public AbstractRequest build() {
            return new AbstractRequest(this);
        }
    }
}
