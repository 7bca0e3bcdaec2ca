/*
 * Runs the two halves of a Request in AsyncTask order: send, with its network call, storing and
 * logging, in doInBackground, then deliver to the callback on the main thread in onPostExecute.
 */
package com.galvano.platform.account.net;

import android.os.AsyncTask;

/**
 * Sends a Request off the main thread and hands its answer to the request's callback on the main
 * thread.
 */
public class RequestAsyncTask extends AsyncTask<Void, Void, Response> {

    private final Request request;

    public RequestAsyncTask(Request request) {
        this.request = request;
    }

    @Override
    protected Response doInBackground(Void... params) {
        return request.send();
    }

    @Override
    protected void onPostExecute(Response response) {
        request.deliver(response);
    }
}
