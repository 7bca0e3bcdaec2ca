/*
 * Fetching the info is a blocking Google Play services call, so it runs in doInBackground. On any
 * of the three caught failures the listener gets RESULT_FAIL from the background thread and info
 * stays null. onPostExecute runs after every doInBackground return, so it stores whatever came
 * back, null included, and sends RESULT_SUCCEEE on the main thread.
 */
package com.galvano.platform.account.core;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/**
 * Fetches the advertising ID info on a background thread and stores it in Joyple.advertisingInfo.
 * setGalvanoAsyncResultListener must be called before execute, because the listener is used
 * without a null check.
 */
public class GoogleAdvertisingInfoAsyncTask extends AsyncTask<Object, Object, AdvertisingIdClient.Info> {
    private final String TAG = "[GoogleAdvertisingInfoAsyncTask]";
    /**
     * Kept for getAdvertisingIdInfo, which runs on the worker thread after the constructor
     * returns.
     */
    private Context mContext;
    private GalvanoAsyncResultListener mGalvanoAsyncResultListener;
    public GoogleAdvertisingInfoAsyncTask(Context context){
        mContext = context;
    }
    @Override
    protected AdvertisingIdClient.Info doInBackground(Object... params) {
        // Remains null whenever one of the caught exceptions is thrown.
        AdvertisingIdClient.Info info = null;
        try {
            // Must not run on the main thread; AsyncTask keeps it on a background thread.
            info = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
        } catch (IOException e) {
            // Called on the background thread, so the listener must not touch UI directly here.
            mGalvanoAsyncResultListener.onReceiveEvent(GalvanoAsyncResultListener.GalvanoAsyncResultEvent.RESULT_FAIL);
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            mGalvanoAsyncResultListener.onReceiveEvent(GalvanoAsyncResultListener.GalvanoAsyncResultEvent.RESULT_FAIL);
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            mGalvanoAsyncResultListener.onReceiveEvent(GalvanoAsyncResultListener.GalvanoAsyncResultEvent.RESULT_FAIL);
            e.printStackTrace();
        }

        Log.d(TAG, "GoogleAdvertisingInfoAsyncTask doInBackground end");
        return info;
    }

    @Override
    protected void onPostExecute(AdvertisingIdClient.Info info) {
        super.onPostExecute(info);
        // Set on the main thread and replaces any earlier value, including with null after a
        // failure.
        Joyple.getInstance().advertisingInfo = info;
        mGalvanoAsyncResultListener.onReceiveEvent(GalvanoAsyncResultListener.GalvanoAsyncResultEvent.RESULT_SUCCEEE);
    }

    public void setGalvanoAsyncResultListener(GalvanoAsyncResultListener galvanoAsyncResultListener){
        mGalvanoAsyncResultListener = galvanoAsyncResultListener;
    }
}
