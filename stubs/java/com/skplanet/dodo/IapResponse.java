package com.skplanet.dodo;

import java.io.UnsupportedEncodingException;

/**
 * Stand-in for the SK planet OneStore IAP library's answer to a request (the library is not
 * served here): the JSON content that IapPlugin computed.
 */
public class IapResponse {

    private final String content;

    IapResponse(String content) {
        this.content = content;
    }

    public int getContentLength() {
        try {
            return content.getBytes("UTF-8").length;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getContentToString() {
        return content;
    }
}
