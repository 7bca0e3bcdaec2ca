/*
 * Callback of a typed Request: onComplete gets the parsed object with its response, and onError
 * gets only the response that holds the error.
 */
package com.galvano.platform.account.core;

import com.galvano.platform.account.net.Response;

/**
 * The answer to a Request, told on the main thread: the object read from it, or the response
 * that holds the error.
 */
public interface ObjectCallback<T> {

    void onComplete(T object, Response response);

    void onError(Response response);
}
