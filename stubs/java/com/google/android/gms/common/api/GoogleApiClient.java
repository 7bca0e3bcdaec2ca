package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.PlayServicesActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for Google Play services' GoogleApiClient. A connection signs in with the Google account
 * that a test or the example set on the device (GoogleAuthUtil.setAccount). It completes on the
 * main thread: connected to the client's APIs, or failed with SIGN_IN_REQUIRED (resolved on the
 * sign-in screen) when no account is set, or with the device's Play services status.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        /**
         * This stub's client never calls onConnectionSuspended, where the real one does when its
         * service connection drops.
         */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final Set<Api> apis = new HashSet<Api>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            this(context);
            addConnectionCallbacks(callbacks);
            addOnConnectionFailedListener(failedListener);
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addApi(Api api, Api.ApiOptions options) {
            // The options are ignored here, unlike the real client, which hands them to the
            // service.
            return addApi(api);
        }

        public Builder addScope(Scope scope) {
            // The scope is dropped, so a connection here asks for no scopes, unlike the real
            // client.
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks connectionCallbacks) {
            callbacks.add(connectionCallbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener failedListener) {
            failedListeners.add(failedListener);
            return this;
        }

        public GoogleApiClient build() {
            // Builds even with no API added, which the real builder rejects.
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final Set<Api> apis;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connecting;
    private boolean connected;
    /** Counts connect attempts, so a disconnect drops one that has not completed yet. */
    private int attempt;

    /** The APIs this client is connected to (the stand-in's Games and Plus read and change it). */
    public final Set<Api> connectedApis = new HashSet<Api>();
    /** The account this client is signed in with (the stand-in's Plus reads and clears it). */
    public String accountName;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        apis = builder.apis;
        callbacks = builder.callbacks;
        failedListeners = builder.failedListeners;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        final int thisAttempt = ++attempt;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (thisAttempt != attempt || !connecting) {
                    return;
                }
                connecting = false;
                int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
                String account = GoogleAuthUtil.getAccountName();
                if (status != ConnectionResult.SUCCESS || account == null) {
                    ConnectionResult result = status != ConnectionResult.SUCCESS
                            ? new ConnectionResult(status, null)
                            : new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                                    PlayServicesActivity.intent(context, "SIGN_IN", "Choose a Google account"));
                    for (OnConnectionFailedListener listener : new ArrayList<OnConnectionFailedListener>(failedListeners)) {
                        listener.onConnectionFailed(result);
                    }
                    return;
                }
                connected = true;
                accountName = account;
                connectedApis.addAll(apis);
                for (ConnectionCallbacks callback : new ArrayList<ConnectionCallbacks>(callbacks)) {
                    callback.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        attempt++;
        connecting = false;
        connected = false;
        accountName = null;
        connectedApis.clear();
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /** Forgets the signed-in account and connects again, with the account now set on the device. */
    public void clearDefaultAccountAndReconnect() {
        // Returns nothing here, where the real method returns a PendingResult of the status.
        disconnect();
        connect();
    }
}
