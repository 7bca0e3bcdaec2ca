/*
 * Runs a Google Play guest login on Android through one shared GoogleApiClient that requests the
 * Plus API and the games scope. googlePlayGuestLogin checks Play Services and builds the client.
 * On Marshmallow and later it connects only once GET_ACCOUNTS is held. onConnected reads the
 * account name, hands it to the platform authorize call and reports through joypleStatusCallback.
 * The sign-in resolution, the services-recovery dialog and the permission prompt each return
 * through onActivityResult or onRequestPermissionsResult, which resume the connect or report
 * ACCESS_FAILED; authorize sends the server token request, and an error there expires the session
 * and disconnects the client.
 */
package com.galvano.platform.account.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.galvano.platform.Galvano;
import com.galvano.platform.account.GalvanoAccounts;
import com.galvano.platform.account.JoypleAPI;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.internal.Logger;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;

import java.util.Map;

/**
 * AuthClientGPlayGuest provides the convenience to google authorization for game applications using the Platform API.

 */

public class AuthClientGPlayGuest extends AuthClient {

    /**
     * Request code passed to startResolutionForResult; onActivityResult matches it to resume or
     * abandon the connection after the resolution screen closes.
     */
    private static final int REQUEST_CODE_SIGN_IN = 2;


    /**
     * Request code of the Play Services error dialog; onActivityResult re-checks availability when
     * that dialog comes back cancelled.
     */
    private static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 2001;

    /**
     * Static, so every login and every holder of the singleton share one client;
     * googlePlayGuestLogin replaces it each time, and onStart and onStop dereference it without a
     * null check, so they must only run after a login has built it.
     */
    private static GoogleApiClient mGoogleApiClient;

    private Activity mActivity;
    /**
     * Last failure handed to onConnectionFailed, kept so its resolution can be started on the
     * current Activity.
     */
    private ConnectionResult mConnectionResult;
    /**
     * Account name read in onConnected; expires() resets it to an empty string.
     */
    private String mCurrentAccount;



    /**
     * Public so the host can match permission results; onRequestPermissionsResult acts only on
     * this code.
     */
    public static final int REQUEST_CODE_PERMISSION_GET_ACCOUNT_GUEST = 221;
    /**
     * Set from the outcome of the GET_ACCOUNTS request in onRequestPermissionsResult.
     */
    private boolean isAccountGranted;

    /**
     * The instance is created when AuthClientHolder is first loaded, which the JVM does once and
     * on first call, so creation needs no locking.
     */
    public static AuthClientGPlayGuest getInstance() {
        return AuthClientHolder.instance;
    }

    private final String TAG = "[AuthClientGPlayGuest]";

    private static final class AuthClientHolder {

        public static final AuthClientGPlayGuest instance = new AuthClientGPlayGuest();
    }

    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
            Logger.d(TAG+" GoogleApiClient.ConnectionCallbacks onConnected() ");
            // The name is read from the connected client, so it is only valid inside this callback
            // or while the client stays connected.
            mCurrentAccount = Plus.AccountApi.getAccountName(mGoogleApiClient);
            Logger.d(TAG+" GoogleApiClient.ConnectionCallbacks onConnected() mCurrentEmail: " + mCurrentAccount);

            // A null name ends the attempt here, with the progress indicator hidden and
            // GOOGLE_PLAY_ERROR reported as ACCESS_FAILED; a non-null name is handed to authorize,
            // which reports to the same status callback.
            if(mCurrentAccount != null) {
                Logger.d(TAG+" mCurrentEmail not null!!!!!!!!!!!!!!!!!! ");
                Joyple.getInstance().authorize(AuthType.GOOGLE_PLAY, mCurrentAccount, joypleStatusCallback);
            }else{

                Joyple.getInstance().hideProgress();
                AuthClientGPlayGuest.this.joypleStatusCallback.callback(JoypleSession.getActiveSession(),
                        JoypleSession.State.ACCESS_FAILED,
                        JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_PLAY_ERROR));

                Logger.d(TAG+" mCurrentEmail null!!!!!!!!!!!!!!!!!! ");
            }

        }
        @Override
        public void onConnectionSuspended(int i) {

            Logger.d(TAG+" GoogleApiClient.ConnectionCallbacks onConnectionSuspended() ");
            // A suspended connection is reported as ACCESS_FAILED to the stored status callback.
            AuthClientGPlayGuest.this.joypleStatusCallback.callback(JoypleSession.getActiveSession(),
                    JoypleSession.State.ACCESS_FAILED,
                    JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_PLAY_ERROR));

        }
    };

    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult googleApiConnection) {
            Logger.d(TAG+" GoogleApiClient.OnConnectionFailedListener onConnectionFailed() ");

            // The resolution UI reports back through onActivityResult with REQUEST_CODE_SIGN_IN,
            // which reconnects on RESULT_OK. A failure with no resolution, such as a network
            // error, is reported at once.
            mConnectionResult = googleApiConnection;
            if (!mConnectionResult.hasResolution()) {
                Joyple.getInstance().hideProgress();
                joypleStatusCallback.callback(JoypleSession.getActiveSession(),
                        JoypleSession.State.ACCESS_FAILED,
                        JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_PLAY_ERROR));
                return;
            }
            try {
                // The resolution UI is launched on the Activity saved by googlePlayGuestLogin, so
                // that method must have run before any failure arrives.
                mConnectionResult.startResolutionForResult(mActivity, REQUEST_CODE_SIGN_IN);
                } catch (IntentSender.SendIntentException e) {

                    Logger.d(TAG+" mConnectionResult.startResolutionForResult exception !!!!!");


                    // If the resolution cannot be launched, the code falls back to the same
                    // permission gate used at login: before Marshmallow the permission counts as
                    // held, otherwise notifyPermission decides, and a false result leaves the
                    // retry to onRequestPermissionsResult.
                    boolean bNotifyPermission = false;

                    if(Galvano.isMarshmallow())
                        bNotifyPermission = notifyPermission();
                    else
                        bNotifyPermission = true;

                    if(bNotifyPermission) {
                        // A client still connecting is reset with clearDefaultAccountAndReconnect;
                        // an idle one is simply connected again.
                        if(mGoogleApiClient != null){
                            if(mGoogleApiClient.isConnecting()){
                                mGoogleApiClient.clearDefaultAccountAndReconnect();
                            }else{
                                mGoogleApiClient.connect();
                            }
                        }else{
                            Logger.d(TAG+"mGoogleClient is null");
                            Joyple.getInstance().hideProgress();
                            joypleStatusCallback.callback(JoypleSession.getActiveSession(),
                                    JoypleSession.State.ACCESS_FAILED,
                                    JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_PLAY_ERROR));
                        }
                    }

                }

        }
    };


    /**
     * Returns true only when GET_ACCOUNTS is already held. Otherwise it starts the system request
     * and returns false, and the connect then happens in onRequestPermissionsResult once the
     * answer arrives for REQUEST_CODE_PERMISSION_GET_ACCOUNT_GUEST.
     */
    private boolean notifyPermission(){

        boolean granted = false;

        // Check if the GET_ACCOUNTS permission has been granted
        if(ContextCompat.checkSelfPermission(mActivity, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED ) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.GET_ACCOUNTS)) {

                // In this branch too the permission is requested directly, with no explanation
                // screen shown first.
                ActivityCompat.requestPermissions(mActivity,
                        new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_CODE_PERMISSION_GET_ACCOUNT_GUEST);
                Logger.d("Show RequestPerission Rationale");
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(mActivity,
                        new String[]{Manifest.permission.GET_ACCOUNTS},
                        REQUEST_CODE_PERMISSION_GET_ACCOUNT_GUEST);
            }
        }else{
            granted = true;
        }


        return granted;
    }

    /**
     * Builds the server authorization request from authParam and sends it. On success the token
     * goes to doTokenRestore with the caller's listener; on error handleException runs, which also
     * expires the session. Both argument checks throw before any state changes, so a null map or
     * listener leaves the stored context untouched.
     */
    @Override
    void authorize(Context applicationContext, Map<String, Object> authParam,
                   final TokenManager.TokenListener callback) {


        if (authParam == null) {
            throw new JoypleRuntimeException("Unable authorize: user account info is NULL.");
        }

        if (callback == null) {
            throw new JoypleRuntimeException("Unable authorize: tokenListener is NULL.");
        }

        // Stored before the request is sent so that the response callbacks run with this context.
        this.context = applicationContext;
        Request authRequest = JoypleAPI.getAuthorizationRequest(GalvanoAccounts.AUTHENTICATION_URI, authParam,
                new ObjectCallback<JoypleToken>() {
                    @Override
                    public void onComplete(JoypleToken result, Response response) {
                        doTokenRestore(result, callback);
                    }

                    @Override
                    public void onError(Response response) {
                        handleException(response);
                    }
                });

        Logger.i("[AuthClientGPlayGuest] authorizationCallback GOOGLE Play Guest!!!!!!!!!!!!!!!!!!!!!!!!!!");
        JoypleAPI.requestAPI(authRequest);
    }

    @Override
    final void doExpiresSession() {
        super.doExpiresSession();
        expires();
        Logger.i("[AuthClientGPlayGuest], Google Play Guest doExpiresSession() called. expires() called.");
    }

    /**
     * Clears the Google side of the login; with no client built yet it only logs.
     */
    public void expires() {
        if(mGoogleApiClient != null) {
            Logger.d(TAG+ " expires() mGoogleApiClient != null");
            // The default account is cleared through the client, so this has to run before
            // disconnect, and only while it is connected. mCurrentAccount becomes an empty string,
            // not null.
            if (mGoogleApiClient.isConnected())
                Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            mGoogleApiClient.disconnect();
            mCurrentAccount = "";
        }

        Logger.d(TAG + " expires()");
    }

    @Override
    AuthType getAuthType() {
        // Reported as GOOGLE_PLAY, which notifySessionStatus passes to setAuthType.
        return AuthType.GOOGLE_PLAY;
    }

    @Override
    String getToken() {
        // Returns null on every call.
        return null;
    }

    /**
     * Google Player Guest로 로그인한다.
     * @param activity
     */
    public void googlePlayGuestLogin(Activity activity){

        // The Activity is kept in a field because the connection callbacks, dialogs and toasts
        // that run later all use it.
        Logger.d(TAG+" activity:" + activity);
            mActivity = activity;
            // The client of an earlier login is disconnected before it is replaced.
            if (mGoogleApiClient != null)
                mGoogleApiClient.disconnect();
            mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
                    .addApi(Plus.API)
                    .addScope(new Scope(TextUtils.join(" ", new String[]{"https://www.googleapis.com/auth/games"})))
                    .addConnectionCallbacks(connectionCallbacks)
                    .addOnConnectionFailedListener(connectionFailedListener)
                    .build();

            // Only SUCCESS leads to a connect; any other status goes either to the recovery dialog
            // or to closing the Activity.
            int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
            if (available == ConnectionResult.SUCCESS) {
                Logger.d(TAG + " isGooglePlayServicesAvailable SUCCESS!!!!!!!!!!!!!!!!!!!!!!");
                // A client still connecting is left alone, so a repeated call during a connect
                // does not start a second one.
                if(!mGoogleApiClient.isConnecting()){
                    boolean bNotifyPermission = false;
                    Logger.d(TAG + " connect start!!!!!!!!!!!!!!!!!!!!!!!!");
                    if(Galvano.isMarshmallow())
                        bNotifyPermission = notifyPermission();
                    else
                        bNotifyPermission = true;

                    // When the permission is still pending, nothing connects here;
                    // onRequestPermissionsResult connects once it is granted.
                    if(bNotifyPermission) {
                        if (mGoogleApiClient != null) {
                            if (mGoogleApiClient.isConnecting()) {
                                mGoogleApiClient.clearDefaultAccountAndReconnect();
                            } else {
                                mGoogleApiClient.connect();
                            }
                        } else {
                            Logger.d(TAG + "mGoogleClient is null");
                            Joyple.getInstance().hideProgress();
                            joypleStatusCallback.callback(JoypleSession.getActiveSession(),
                                    JoypleSession.State.ACCESS_FAILED,
                                    JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_PLAY_ERROR));
                        }
                    }
                }else{
                    Logger.d(TAG+" connect started OR starting!!!!!!!!!!!!!!!!!!!!!!!!");
                }
            } else {

                Logger.d(TAG+" isGooglePlayServicesAvailable false!!!!!!!!!!!!!!!!!!!!!!"+available);
            // Recoverable statuses show the platform error dialog, whose result returns under
            // REQUEST_CODE_RECOVER_PLAY_SERVICES; cancelling the dialog itself reports
            // ACCESS_FAILED at once.
            if(GooglePlayServicesUtil.isUserRecoverableError(available)){

                GooglePlayServicesUtil.getErrorDialog(available, mActivity, REQUEST_CODE_RECOVER_PLAY_SERVICES,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Logger.d(TAG+" isGooglePlayServicesAvailable false getErrorDialog!!!!!!!!!!!!!!!!!!!!!!" + REQUEST_CODE_RECOVER_PLAY_SERVICES);
                                Toast.makeText(mActivity, "Google Play Services must be installed.",
                                        Toast.LENGTH_SHORT).show();
                                AuthClientGPlayGuest.this.joypleStatusCallback.callback(JoypleSession.getActiveSession(),
                                        JoypleSession.State.ACCESS_FAILED,
                                        JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_PLAY_ERROR));
                            }
                        }).show();
            }else{
                // With an unrecoverable status the Activity is closed and the status callback is
                // not called.
                Toast.makeText(mActivity, "This device is not supported", Toast.LENGTH_LONG).show();
                mActivity.finish();
            }

            }

    }

    @Override
    final synchronized void handleException(Response response) {
        super.handleException(response);
        // Every server error also clears the Google account and disconnects, so the next login
        // starts from a fresh client.
        doExpiresSession();
        Logger.i("[AuthClientGPlayGuest], Google Play Guest session expires() called");
    }

    /**
     * Returns false on every call without consulting the client; isLogin relies on it.
     */
    public boolean isGPlayGuestLogin(){

        Logger.d(TAG+" isGPlayGuestLogin() mGoogleApiClient null");

        return false;
    }

    @Override
    public boolean isLogin() {
        return isGPlayGuestLogin();
    }

    @Override
    final void notifySessionStatus() {
        // The auth type is set before the callback so the receiver sees GOOGLE_PLAY with the
        // current session state and no exception.
        joyple.setAuthType(getAuthType());
        joypleStatusCallback.callback(JoypleSession.getActiveSession(),
                JoypleSession.getState(), null);
    }

    /**
     *
     * @param activity is context
     * @param requestCode is to the request code
     * @param resultCode is an int
     * @param data is an Intent stuff
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

        Logger.d(TAG+" onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);


        // Results for this code come back from the sign-in resolution started in
        // onConnectionFailed.
        if (requestCode == REQUEST_CODE_SIGN_IN) {

            Logger.d(TAG+" onActivityResult REQUEST_CODE_SIGN_IN:" + requestCode + " resultCode:" + resultCode);
            // On RESULT_OK the connect is retried only when the client is idle, through the same
            // permission gate as at login.
            if (resultCode == Activity.RESULT_OK && !mGoogleApiClient.isConnecting()) {

                Logger.d(TAG+" onActivityResult requestCode:" + requestCode + " resultCode RESULT_OK:" + resultCode);

                boolean bNotifyPermission = false;

                if(Galvano.isMarshmallow())
                    bNotifyPermission = notifyPermission();
                else
                    bNotifyPermission = true;

                if(bNotifyPermission) {
                    if (mGoogleApiClient != null) {
                        if (mGoogleApiClient.isConnecting()) {
                            mGoogleApiClient.clearDefaultAccountAndReconnect();
                        } else {
                            mGoogleApiClient.connect();
                        }
                    } else {
                        Logger.d(TAG + "mGoogleClient is null");
                        Joyple.getInstance().hideProgress();
                        joypleStatusCallback.callback(JoypleSession.getActiveSession(),
                                JoypleSession.State.ACCESS_FAILED,
                                JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_PLAY_ERROR));
                    }
                }
            }

                // A cancelled resolution ends the attempt with ACCESS_FAILED; result codes that
                // are neither OK nor cancelled leave the callback silent.
                if (resultCode == Activity.RESULT_CANCELED) {
                    // TODO : 로그인 취소 Event Display.;
                    Joyple.getInstance().hideProgress();
                    joypleStatusCallback.callback(JoypleSession.getActiveSession(),
                            JoypleSession.State.ACCESS_FAILED,
                            JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_PLAY_ERROR));
                }

        }

        // For the recovery dialog only a cancel is acted on. If Play Services became available
        // meanwhile it just logs and no connect starts here; otherwise the user is told and
        // ACCESS_FAILED is reported.
        if (requestCode == REQUEST_CODE_RECOVER_PLAY_SERVICES) {
            if (resultCode == Activity.RESULT_CANCELED) {
                int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
                if (available == ConnectionResult.SUCCESS) {
                    Logger.d(TAG+" Google Play Services installed.!!!!!!!!!!!!!!!!!!!!!!!!");

                } else {
                    Logger.d(TAG+" Google Play Services must be installed.!!!!!!!!!!!!!!!!!!!!!!!!");
                    Joyple.getInstance().hideProgress();
                    Toast.makeText(mActivity, "Google Play Services must be installed.",
                            Toast.LENGTH_SHORT).show();

                    joypleStatusCallback.callback(JoypleSession.getActiveSession(),
                            JoypleSession.State.ACCESS_FAILED,
                            JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_PLAY_ERROR));

                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {

        // Exactly one result, granted, counts as success; an empty array is handled as a denial.
        if (requestCode == REQUEST_CODE_PERMISSION_GET_ACCOUNT_GUEST) {

            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // GET_ACCOUNTS permission has been granted
                Logger.d(TAG+"Permitted Get Account!!!");
                // The grant is recorded, then the connect that notifyPermission deferred is
                // started.
                isAccountGranted = true;
                if(mGoogleApiClient != null){
                    if(mGoogleApiClient.isConnecting()){
                        mGoogleApiClient.clearDefaultAccountAndReconnect();
                    }else{
                        mGoogleApiClient.connect();
                    }
                }else{
                    Logger.d(TAG+"mGoogleClient is null");
                    Joyple.getInstance().hideProgress();
                    joypleStatusCallback.callback(JoypleSession.getActiveSession(),
                            JoypleSession.State.ACCESS_FAILED,
                            JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_PLAY_ERROR));
                }

            } else {
                Logger.d(TAG+"Permission request was denied.!!!");
                // A denial ends the login with ACCESS_FAILED.
                isAccountGranted = false;
                Joyple.getInstance().hideProgress();
                joypleStatusCallback.callback(JoypleSession.getActiveSession(),
                        JoypleSession.State.ACCESS_FAILED,
                        JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_PLAY_ERROR));
            }
        }
    }

    /**
     * Assumes googlePlayGuestLogin has already built the client; called earlier it fails on the
     * null field.
     */
    public void onStart(){mGoogleApiClient.connect();}

    /**
     * Same precondition as onStart: the static client must already exist.
     */
    public void onStop(){mGoogleApiClient.disconnect();}

    /**
     *
     * @param activity is context
     * @param serviceType is the service type
     * @param callback is an callback result
     */
    @Override
    public void thirdPartyLogin(Activity activity, int serviceType, JoypleSession.JoypleStatusCallback callback) {

        // The callback is stored before the login begins because every later success or failure
        // path, including ones reached from onActivityResult and onRequestPermissionsResult,
        // reports through this field.
        joypleStatusCallback = callback;

        googlePlayGuestLogin(activity);

     }

}
