/*
 * Wraps one shared GoogleApiClient for Google Play Games, with the Plus API as an option, behind a
 * lazily created singleton. A caller picks a scope with createApiClientBuilder or signIn, and
 * connect() builds and connects that pending client; on Marshmallow, when the request is not
 * Games-only, it first asks for the GET_ACCOUNTS permission. Connection callbacks, permission
 * results and activity results all come back into this object. It copies the granted scope into
 * shared preferences and reports sign-in outcomes to the stored JoypleGPGSignListener. Resolution
 * screens, permission prompts and the Games UI screens finish only when the host Activity passes
 * its onActivityResult and onRequestPermissionsResult calls in here. Achievement, leaderboard,
 * quest and event calls reuse the same client and report back as booleans or quest JSON objects.
 */
package com.galvano.platform.account.core;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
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
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.quest.Milestone;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.QuestBuffer;
import com.google.android.gms.games.quest.Quests;
import com.google.android.gms.plus.Plus;
import com.galvano.platform.JR;
import com.galvano.platform.Galvano;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.internal.JoypleSharedPreferenceManager;
import com.galvano.platform.account.internal.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GPG Helper.
 */
public class JoypleGPGHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "[JoypleGPGHelper]";
    /**
     * Request codes for startActivityForResult and startResolutionForResult, which
     * onActivityResult uses to tell the flows apart. onActivityResult also treats request code 1
     * as a sign-in result, because onConnectionFailed uses 1 when the request is not Games-only.
     */
    public static final int REQUEST_CODE_GPGHELPER_SIGNIN = 9001;
    public static final int REQUEST_CODE_GPGHELPER_LEADERBOARD = 9002;
    public static final int REQUEST_CODE_GPGHELPER_ACHIEVEMENT = 9003;
    public static final int REQUEST_CODE_GPGHELPER_QUEST = 9004;
    /**
     * Used for the Play Services error dialog. An OK result for this code passed to
     * onActivityResult lands in its generic branch and reaches mStatusListener, if one is set.
     */
    public static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 3001;
    /**
     * Matched in onRequestPermissionsResult, which resumes the connection that notifyPermission
     * paused.
     */
    public static final int REQUEST_CODE_PERMISSION_GET_ACCOUNT = 222;

    /**
     * Bit flags combined with | and tested with &. createApiClientBuilder acts only on
     * CLIENT_GAMES and CLIENT_PLUS, so CLIENT_SNAPSHOT, and that bit within CLIENT_ALL
     * (0x01|0x02|0x08 = 0x0B), are only carried in the scope fields.
     */
    public static final int CLIENT_NONE = 0x00;
    public static final int CLIENT_GAMES = 0x01;
    public static final int CLIENT_PLUS = 0x02;
    public static final int CLIENT_SNAPSHOT = 0x08;
    public static final int CLIENT_ALL = CLIENT_GAMES | CLIENT_PLUS | CLIENT_SNAPSHOT;

    /**
     * Custom result codes checked in onActivityResult: 10001 clears the Games sign-in state
     * through signOutEx, and 10002 shows the network toast and reports CONNECTION_ERROR.
     */
    public static final int RESPONSE_CODE_GPGHELPER_LOGOUT = 10001;
    public static final int RESPONSE_CODE_GPGHELPER_SIGN_FAILED = 10002;

    /**
     * createApiClientBuilder and signOut replace the sign-in listener, showAllQuestsUI sets the
     * quest listener, and the achievement and leaderboard screens set the status listener. None of
     * them is cleared after use, so a later onActivityResult can reach a listener left over from
     * an earlier call.
     */
    private JoypleGPGSignListener mSignInListener = null;
    private JoypleGPGResponseListener mQuestUIResultListener = null;
    private JoypleGPGStatusListener mStatusListener = null;
    private JoypleGPGPlusInfoListener mPlusInfoListener = null;
    /**
     * Set only by createApiClientBuilder and stays null until then. Permission checks, preference
     * access and toasts in the other methods depend on it, so a builder must be created before
     * them.
     */
    private Activity mActivity;

    /**
     * Set true by signIn's Games-only flow. When true, connect skips the permission prompt and
     * onConnectionFailed resolves with request code 9001 instead of 1. Requesting Plus scope or
     * calling signOutEx resets it.
     */
    private boolean mRequestOnlyPGS = false;
    private boolean isAccountGranted;
    private String accountName;

    /**
     * Holds a builder created by createApiClientBuilder until connect() builds a client from it
     * and clears it; onRequestPermissionsResult also clears it.
     */
    GoogleApiClient.Builder mGoogleApiClientBuilder = null;
    GoogleApiClient mGoogleApiClient = null;
    /**
     * mRequestedClients is the scope asked for at builder creation. mCurrentClientsScope copies it
     * in onConnected and loses only its Games bit in signOutEx. isConnectedGames reads the current
     * value, while isConnectedPlus reads the requested one.
     */
    int mRequestedClients = CLIENT_NONE;
    int mCurrentClientsScope = CLIENT_NONE;

    /**
     * Holder idiom: the single instance is created when getInstance first touches this nested
     * class, not when the outer class loads.
     */
    private static final class JoypleGPGHolder {
        public static final JoypleGPGHelper instance = new JoypleGPGHelper();
    }

    public static JoypleGPGHelper getInstance() {
        return JoypleGPGHolder.instance;
    }

    /**
     * Builds the JSON passed to quest listeners. Any nonzero resultCode produces only {"status":
     * resultCode}, for example {"status": 5} for a previously claimed milestone. A zero code adds
     * the quest fields and a nested "milestone" object, so quest must be non-null in that case.
     */
    private JSONObject convertQuestToJSONObject(int resultCode, Quest quest, Milestone milestone) {
        JSONObject retVal = new JSONObject();
        JSONObject milestoneObject = new JSONObject();

        try {
            if (resultCode != 0) {
                retVal.put("status", resultCode);
            } else {
                retVal.put("status", 0);
                retVal.put("id", quest.getQuestId());
                retVal.put("name", quest.getName());
                retVal.put("description", quest.getDescription());
                retVal.put("bannerurl", quest.getBannerImageUrl());
                retVal.put("iconurl", quest.getIconImageUrl());
                retVal.put("starttime", quest.getStartTimestamp());
                retVal.put("expirationtime", quest.getEndTimestamp());
                retVal.put("acceptedtime", quest.getAcceptedTimestamp());
                retVal.put("state", quest.getState());

                Milestone nativeMilestone;

                // A milestone passed in explicitly, as claimMilestone does, wins over the quest's
                // current milestone, so the JSON describes the milestone just claimed.
                if (milestone != null) {
                    nativeMilestone = milestone;
                } else {
                    nativeMilestone = quest.getCurrentMilestone();
                }

                milestoneObject.put("id", nativeMilestone.getMilestoneId());
                milestoneObject.put("eventid", nativeMilestone.getEventId());
                milestoneObject.put("questid", quest.getQuestId());
                milestoneObject.put("currentcount", nativeMilestone.getCurrentProgress());
                milestoneObject.put("targetcount", nativeMilestone.getTargetProgress());
                // The reward bytes are turned into text with the platform default charset.
                milestoneObject.put("completionrewarddata",
                        new String(nativeMilestone.getCompletionRewardData()));
                milestoneObject.put("milestonestatus", nativeMilestone.getState());

                retVal.put("milestone", milestoneObject);
            }
        } catch (JSONException e) {
            Logger.d(TAG + "JSONException =" + e.getMessage());
        }

        return retVal;
    }

    /**
     * Returns true only when GET_ACCOUNTS is already granted. Otherwise it requests the permission
     * under code 222 and returns false, whether or not a rationale would be shown, and the answer
     * arrives later in onRequestPermissionsResult.
     */
    private boolean notifyPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this.mActivity,
                Manifest.permission.GET_ACCOUNTS);
        boolean canGet = permissionCheck == PackageManager.PERMISSION_GRANTED;

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this.mActivity,
                            Manifest.permission.GET_ACCOUNTS)) {
                ActivityCompat.requestPermissions(this.mActivity,
                        new String[]{Manifest.permission.GET_ACCOUNTS},
                        REQUEST_CODE_PERMISSION_GET_ACCOUNT);
                Logger.d("Show RequestPerission Rationale");

            } else {
                ActivityCompat.requestPermissions(this.mActivity,
                        new String[]{Manifest.permission.GET_ACCOUNTS},
                        REQUEST_CODE_PERMISSION_GET_ACCOUNT);
            }
        }

        return canGet;
    }

    /**
     * Runs on every successful connection: it makes the requested scope current and stores whether
     * Games was included, which is what hasGamesScope reads back later.
     */
    private void saveScope() {
        Logger.d(TAG + "Save Scope!!!");
        mCurrentClientsScope = mRequestedClients;
        boolean signInGames = (mCurrentClientsScope & CLIENT_GAMES) != 0;
        Logger.d(TAG + "signInGames = " + Boolean.toString(signInGames));

        JoypleSharedPreferenceManager.setAllowedPlayGames(this.mActivity, signInGames);
    }

    /**
     * Applies one progress value, on a 0–100 scale, to one achievement, using the preloaded map to
     * learn its type and steps. It returns true only when it issued a reveal, increment or unlock
     * call; those calls' own results are not awaited.
     */
    private boolean setAchievementValue(String achievementId, double progress,
                                        Map<String, Achievement> achievementmap) {
        boolean retVal = false;
        if (this.isConnectedGames()) {
            Logger.d(TAG + "Achievement id = %s, progress = %f", achievementId, progress);
            Achievement achievementObj = achievementmap.get(achievementId);
            // Zero, near-zero or negative progress always means reveal, whatever the type, and
            // even when the id is missing from the map.
            if (progress < 0.000001) {
                Games.Achievements.reveal(mGoogleApiClient, achievementId);
                retVal = true;
            } else {
                boolean incremental = false;
                int curSteps = 0;
                int totalSteps = 0;
                Logger.d(TAG + "check Step");

                // An id missing from the map is handled as non-incremental, so it can only be
                // unlocked at 100 or more.
                if (achievementObj == null) {
                    Logger.d(TAG + "Unable to locate achievement");
                    incremental = false;
                } else if (achievementObj.getType() == Achievement.TYPE_INCREMENTAL) {
                    totalSteps = achievementObj.getTotalSteps();
                    curSteps = achievementObj.getCurrentSteps();
                    incremental = true;
                }

                if (incremental) {
                    if (progress >= 0.0 && progress <= 1.0) {
                        Logger.d(TAG + "Progress" + progress + "is less than or equal to 1.");
                    }

                    // progress is a percentage of the total steps
                    int targetSteps = (int) (progress / 100 * totalSteps);
                    // Example: progress 50 with 10 total steps gives targetSteps = (int)(0.5 * 10)
                    // = 5; with 3 current steps it increments by 2. With 6 current steps the
                    // result is -1 and nothing is sent.
                    int stepsToIncrement = targetSteps - curSteps;
                    Logger.d(TAG + "Target steps : " + targetSteps + ", cur steps :" + curSteps);
                    Logger.d(TAG + "Steps to increment : " + stepsToIncrement);

                    // Increments only ever go up, so progress at or below the current level
                    // returns false.
                    if (stepsToIncrement > 0) {
                        Games.Achievements.increment(mGoogleApiClient, achievementId,
                                stepsToIncrement);
                        retVal = true;
                    }
                } else {
                    // A non-incremental achievement unlocks only at 100 or more; for example, 99.9
                    // leaves it locked and returns false.
                    if (progress >= 100.0) {
                        Logger.d(TAG + "Progress " + progress + "interpreted as UNLOCK");
                        Games.Achievements.unlock(mGoogleApiClient, achievementId);
                        retVal = true;
                    } else {
                        Logger.d(
                                TAG + "Progress " + progress + "not enough to unlock non-incremental achievement");
                    }
                }
            }
        }

        return retVal;
    }

    /**
     * When Play Services is available this does nothing and never calls back. A resolvable error
     * shows the system error dialog under code 3001, and an unresolvable one closes the activity.
     */
    public void checkGooglePlayServicesAvailable(final Activity activity,
                                                 final JoypleSession.JoypleStatusCallback joypleStatusCallback) {

        GoogleApiAvailability gam = GoogleApiAvailability.getInstance();
        int availabilityStatus = gam.isGooglePlayServicesAvailable(activity);

        if (availabilityStatus != ConnectionResult.SUCCESS) {
            // check if the error can be resolved by
            // opening a dialog box
            if (gam.isUserResolvableError(availabilityStatus)) {
                // this is the "google play services out-of-date" dialog
                Dialog dialog = gam.getErrorDialog(activity, availabilityStatus,
                        REQUEST_CODE_RECOVER_PLAY_SERVICES,
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Logger.d(TAG
                                        + " isGooglePlayServicesAvailable false getErrorDialog!!!!!!!!!!!!!!!!!!!!!!"
                                        + REQUEST_CODE_RECOVER_PLAY_SERVICES);

                                Toast.makeText(activity,
                                        "Google Play Services must be installed.",
                                        Toast.LENGTH_SHORT).show();
                                // The callback runs only if the user cancels the dialog. If the
                                // user follows it through, the outcome arrives as an activity
                                // result for code 3001 instead.
                                if (joypleStatusCallback != null) {

                                    JoypleSession session = JoypleSession.getActiveSession();
                                    joypleStatusCallback.callback(session,
                                            JoypleSession.State.ACCESS_FAILED,
                                            JoypleException
                                                    .getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_ERROR));
                                }
                            }
                        });
                dialog.show();
            } else {
                // the error cannot be resolved by updating the Play Services app,
                // so the device is not supported
                Toast.makeText(activity, "This device is not supported",
                        Toast.LENGTH_LONG).show();
                // Finishing the activity here means the caller never gets a status callback.
                activity.finish();
            }
        }
    }

    /**
     * A non-interactive version of the check above: it never shows a dialog, only a toast, and
     * calls back with ACCESS_FAILED when Play Services is missing.
     */
    public void checkPlayServicesInstalled(final Activity activity,
                                           final JoypleSession.JoypleStatusCallback joypleStatusCallback) {

        if (isGooglePlayServicesAvailableState(activity)) {
            Logger.d(TAG
                    + " Google Play Services installed.!!!!!!!!!!!!!!!!!!!!!!");
        } else {
            Logger.d(TAG + " Google Play Services must be installed."
                    + "!!!!!!!!!!!!!!!!!!!!!!!!");

            Toast.makeText(activity, "Google Play Services must be installed.",
                    Toast.LENGTH_SHORT).show();

            if (joypleStatusCallback != null) {

                JoypleSession session = JoypleSession.getActiveSession();
                joypleStatusCallback.callback(session, JoypleSession.State.ACCESS_FAILED,
                        JoypleException
                                .getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_ERROR));
            }
        }
    }

    /**
     * Claims a quest milestone and always answers the listener exactly once, either with the full
     * quest JSON or with a status-only object.
     */
    public void claimMilestone(String milestoneId, String questId,
                               final JoypleGPGResponseListener gpgResponseListener) {
        Games.Quests.claim(mGoogleApiClient, milestoneId, questId)
                .setResultCallback(new ResultCallback<Quests.ClaimMilestoneResult>() {
                    @Override
                    public void onResult(Quests.ClaimMilestoneResult result) {
                        if (result != null) {
                            int code = result.getStatus().getStatusCode();
                            // STATUS_OK is 0, so convertQuestToJSONObject takes its full branch
                            // and uses the returned milestone.
                            if (code == GamesStatusCodes.STATUS_OK) {
                                Quest quest = result.getQuest();
                                Milestone mile = result.getMilestone();

                                JSONObject obj = convertQuestToJSONObject(code, quest, mile);
                                gpgResponseListener.onResponse(obj);

                            } else {
                                // Games status codes are mapped onto this listener's own small
                                // codes: claim failed becomes 6, already claimed 5, network
                                // failure 4 and any other error 2.
                                if (code == GamesStatusCodes.STATUS_MILESTONE_CLAIM_FAILED) {
                                    code = 6;

                                } else if (code == GamesStatusCodes.STATUS_MILESTONE_CLAIMED_PREVIOUSLY) {
                                    code = 5;
                                } else if (code == GamesStatusCodes.STATUS_NETWORK_ERROR_OPERATION_FAILED) {
                                    code = 4;
                                } else {
                                    code = 2;
                                }
                                JSONObject obj = convertQuestToJSONObject(code, null, null);
                                gpgResponseListener.onResponse(obj);
                            }
                        } else {
                            // A null result is reported as generic error 2.
                            JSONObject obj = convertQuestToJSONObject(2, null, null);
                            gpgResponseListener.onResponse(obj);
                        }
                    }
                });
    }

    /**
     * Builds the pending client if there is one, then connects it. On Marshmallow, when not
     * Games-only, it may stop to ask for permission, and onRequestPermissionsResult then finishes
     * the connection.
     */
    public void connect() {
        // Without a client or a pending builder there is nothing to connect, so this is reported
        // straight away as a failed sign-in.
        if (mGoogleApiClient == null && mGoogleApiClientBuilder == null) {
            Logger.d(TAG + "mGoogleApiClient is null !!!");

            if (mSignInListener != null) {
                mSignInListener.onSignInResult(false,
                        JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_ERROR));
            }

        } else {
            if (mGoogleApiClientBuilder != null) {
                // A pending builder always replaces the current client, so scope changes from
                // createApiClientBuilder take effect on the next connect(). The replaced client is
                // disconnected first.
                disconnect();
                mGoogleApiClient = mGoogleApiClientBuilder.build();
            }

            // Stays true below Marshmallow and in the Games-only flow, so those paths connect
            // without a permission check.
            boolean getAccounts = true;

            // M 버전 이외에서는 Permission Check을 하지 않는다.
            if (Galvano.isMarshmallow()) {
                if (!mRequestOnlyPGS) {
                    // When this is false, the method returns without touching the builder. The new
                    // client built above is then connected later by onRequestPermissionsResult.
                    getAccounts = notifyPermission();
                }
            }

            if (getAccounts) {
                if (mGoogleApiClient != null) {
                    // A client that is already connected drops its default account and reconnects,
                    // so calling connect again also re-runs account selection.
                    if (mGoogleApiClient.isConnected()) {
                        mGoogleApiClient.clearDefaultAccountAndReconnect();
                    } else {
                        mGoogleApiClient.connect();
                    }
                } else {
                    Logger.d(TAG + "mGoogleClient is null");

                    if (mSignInListener != null) {
                        mSignInListener.onSignInResult(false, JoypleException
                                .getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_ERROR));
                    }
                }

                // The builder is cleared only after a connect attempt, so a later connect()
                // without a new builder reuses the same client.
                mGoogleApiClientBuilder = null;
            }
        }
    }

    /**
     * Prepares, but does not connect, a client for the given scope bits. It also stores the
     * listener, the activity and the requested scope, which later callbacks rely on, and returns
     * the builder for any further changes the caller wants to make.
     */
    public GoogleApiClient.Builder createApiClientBuilder(Activity activity, int clientScope,
                                          JoypleGPGSignListener signListener) {
        GoogleApiClient.Builder builder;
        // This object receives both the connection callbacks and the failure callbacks of every
        // client it builds.
        builder = new GoogleApiClient.Builder(activity, this, this);

        Logger.d(TAG + "createApiClientBuilder!!!");
        if ((clientScope & CLIENT_GAMES) != 0) {
            Logger.d(TAG + "Game scope");

            builder.addApi(Games.API, Games.GamesOptions.builder().build());
            builder.addScope(Games.SCOPE_GAMES);
        }

        if ((clientScope & CLIENT_PLUS) != 0) {
            Logger.d(TAG + "Plus scope");

            builder.addApi(Plus.API);
            builder.addScope(new Scope(TextUtils.join(" ", new String[]{
                    "https://www.googleapis.com/auth/plus.login",
                    "https://www.googleapis.com/auth/plus.me", "profile",
                    "https://www.googleapis.com/auth/userinfo.email"})));

            // Asking for Plus clears the Games-only flag, so connect will go through the
            // GET_ACCOUNTS check on Marshmallow.
            mRequestOnlyPGS = false;
        }

        this.mSignInListener = signListener;
        this.mActivity = activity;
        this.mRequestedClients = clientScope;
        mGoogleApiClientBuilder = builder;
        return builder;
    }

    /**
     * Does nothing, apart from logging, when there is no client or the client is not connected.
     */
    public void disconnect() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        } else {
            Logger.d(TAG + "mGoogleApiClient is null !!!");
        }
    }

    /**
     * Clears the default account if it was stuck on a certain account. This
     * allows the user to sign into a different account without needing to
     * completely revoke GPG permissions.
     */
    public void expires() {
        // Skipped for clients built without the Plus API, such as signIn's Games-only one, and
        // while the client is not connected.
        if (isConnectedPlus() && isSignIn()) {
            Logger.d(TAG + "expires mRequestOnlyPGS :::::::" + mRequestOnlyPGS);
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
        }
    }

    /**
     * Loads one quest with a forced reload and always answers the listener once: full JSON for the
     * first quest found, otherwise {"status": -2}.
     */
    public void fetchQuestById(String questId, final JoypleGPGResponseListener gpgResponseListener) {
        Games.Quests.loadByIds(mGoogleApiClient, true, questId)
                .setResultCallback(new ResultCallback<Quests.LoadQuestsResult>() {

                    @Override
                    public void onResult(Quests.LoadQuestsResult result) {
                        boolean completion = false;

                        if (result != null) {
                            int code = result.getStatus().getStatusCode();

                            if (code == GamesStatusCodes.STATUS_OK) {
                                QuestBuffer buffer = result.getQuests();
                                Logger.d(TAG + "count ...%d", buffer.getCount());
                                // Only the first quest in the buffer is used; an empty buffer
                                // falls through to the -2 answer.
                                if (buffer.getCount() > 0) {
                                    Quest quest = buffer.get(0);
                                    JSONObject obj = convertQuestToJSONObject(code, quest, null);
                                    gpgResponseListener.onResponse(obj);
                                    completion = true;
                                }
                                // The quest is converted before the buffer is closed, because data
                                // read from a closed buffer is not valid.
                                buffer.close();
                                if (completion) {
                                    return;
                                }
                            }
                        }
                        // Reached for a null result, a non-OK status or an empty buffer.
                        JSONObject obj = convertQuestToJSONObject(-2, null, null);
                        gpgResponseListener.onResponse(obj);
                    }
                });
    }

    /**
     * Relies on a client built with the Plus API.
     */
    public String getAccountName() {
        return Plus.AccountApi.getAccountName(mGoogleApiClient);
    }

    /**
     * Returns true if signing in to Games was stored as allowed.
     */
    public boolean hasGamesScope() {
        // Reads the flag that saveScope and signOutEx store, so it survives restarts. mActivity
        // must already be set.
        return JoypleSharedPreferenceManager.getAllowedPlayGames(this.mActivity);
    }

    /**
     * Checks whether the GoogleApiClient is connected.
     */
    public boolean isConnected() {
        // Identical to isSignIn: it is true only while a client exists and reports itself
        // connected.
        return isSignIn();
    }

    /**
     * Checks whether this client is connected to Games.
     */
    public boolean isConnectedGames() {
        // Tests the saved Games bit rather than the live connection. It is true from onConnected
        // until signOutEx, even if the client disconnects in between.
        return (mCurrentClientsScope & CLIENT_GAMES) != 0;
    }

    /**
     * Checks whether Plus was requested for this client.
     */
    public boolean isConnectedPlus() {
        // Tests the requested scope, so it is true as soon as a Plus builder has been created,
        // before any connection.
        return (mRequestedClients & CLIENT_PLUS) != 0;
    }

    /**
     * Returns true if this client is in the process of connecting.
     */
    public boolean isConnecting() {
        boolean retVal = false;

        if (mGoogleApiClient != null) {
            retVal = mGoogleApiClient.isConnecting();
        }

        return retVal;
    }

    /**
     * A silent check with no UI, also used by checkPlayServicesInstalled.
     */
    public boolean isGooglePlayServicesAvailableState(Activity activity) {

        boolean returnState = false;
        GoogleApiAvailability gam = GoogleApiAvailability.getInstance();
        int availabilityStatus = gam.isGooglePlayServicesAvailable(activity);

        if (availabilityStatus == ConnectionResult.SUCCESS) {
            returnState = true;
        }

        return returnState;
    }

    public boolean isSignIn() {
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    /**
     * Routes every activity result from the flows started here, using the request code for OK and
     * cancel results and the response code for the custom codes.
     */
    public void onActivityResult(Activity activity, int requestCode, int responseCode,
                                 Intent intent) {
        if (responseCode == Activity.RESULT_OK) {
            // Request code 1 comes from onConnectionFailed for clients that are not Games-only,
            // and 9001 for Games-only clients.
            if (requestCode == REQUEST_CODE_GPGHELPER_SIGNIN
                    || requestCode == 1) {
                // After a resolved sign-in problem this reconnects the existing client, because no
                // builder is pending by now.
                connect();
            } else if (requestCode == REQUEST_CODE_GPGHELPER_QUEST) {
                // Reads the quest chosen in the quest UI and reports it with status 0, the full
                // JSON branch.
                Quest quest = intent.getParcelableExtra("quest");

                if (this.mQuestUIResultListener != null) {
                    JSONObject obj = convertQuestToJSONObject(0, quest, null);
                    this.mQuestUIResultListener.onResponse(obj);
                }

            } else {
                // Covers the achievement and leaderboard screens, the Play Services dialog and any
                // other OK result.
                if (this.mStatusListener != null) {
                    mStatusListener.onResult(true);
                }
            }
        } else if (responseCode == Activity.RESULT_CANCELED) {

            if (requestCode == REQUEST_CODE_GPGHELPER_SIGNIN
                    || requestCode == 1) {
                // A cancelled sign-in clears the saved Games state before reporting
                // USER_LOGIN_CANCELED.
                this.signOutEx();

                if (mSignInListener != null) {
                    mSignInListener.onSignInResult(false, JoypleException
                            .getJoypleExceptionTemplate(JoypleExceptionType.USER_LOGIN_CANCELED));
                }
            } else if (this.mStatusListener != null) {
                mStatusListener.onResult(false);
            }
        } else if (responseCode == RESPONSE_CODE_GPGHELPER_LOGOUT) {
            // Clears only the local Games state; it sends nothing to the server.
            this.signOutEx();
        } else if (responseCode == RESPONSE_CODE_GPGHELPER_SIGN_FAILED) {
            // Shows the same network message as onConnectionFailed and reports CONNECTION_ERROR.
            String msg = mActivity.getResources().getString(JR.string("joyple_alert_network_status"));
            Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();

            if (mSignInListener != null) {
                mSignInListener.onSignInResult(false, JoypleException
                        .getJoypleExceptionTemplate(JoypleExceptionType.CONNECTION_ERROR));
            }

        } else {

            // Any other response code can reach both stored listeners: the quest listener gets
            // {"status": responseCode} and the status listener gets false.
            if (this.mQuestUIResultListener != null) {
                JSONObject obj = convertQuestToJSONObject(responseCode, null, null);
                this.mQuestUIResultListener.onResponse(obj);
            }

            if (this.mStatusListener != null) {
                mStatusListener.onResult(false);
            }
        }

    }

    /**
     * [Callback] GoogleApiClient.ConnectionCallbacks onConnected()
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        // The scope is saved first, so inside onSignInResult isConnectedGames and the stored Games
        // flag already reflect this connection.
        saveScope();

        if (this.mSignInListener != null) {
            mSignInListener.onSignInResult(true, null);
        }
    }

    /**
     * [Callback] GoogleApiClient.OnConnectionFailedListener
     * onConnectionFailed()
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.d(TAG + " GoogleApiClient.OnConnectionFailedListener onConnectionFailed() ");
        // This code is what onActivityResult later recognizes as a sign-in: 9001 for Games-only
        // requests, 1 otherwise.
        int requestCode = (mRequestOnlyPGS ? REQUEST_CODE_GPGHELPER_SIGNIN
                : 1);
        int failCode = connectionResult.getErrorCode();
        Logger.d(TAG + " GoogleApiClient.OnConnectionFailedListener onConnectionFailed() ERROR_CODE:::"
                + failCode);
        // Network errors and timeouts are reported straight away, with no resolution attempt.
        if (failCode == ConnectionResult.NETWORK_ERROR
                || failCode == ConnectionResult.TIMEOUT) {
            String msg = mActivity.getResources().getString(JR.string("joyple_alert_network_status"));
            Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();

            if (mSignInListener != null) {
                mSignInListener.onSignInResult(false, JoypleException
                        .getJoypleExceptionTemplate(JoypleExceptionType.CONNECTION_ERROR));
            }

        } else {
            if (connectionResult.hasResolution()) {
                try {
                    // The outcome returns through onActivityResult, and an OK result there calls
                    // connect() again.
                    connectionResult.startResolutionForResult(mActivity, requestCode);
                } catch (IntentSender.SendIntentException e) {
                    Logger.d(TAG + " mConnectionResult.startResolutionForResult exception !!!!!");

                    // If the resolution cannot be launched, this retries the connection directly,
                    // which can lead back here.
                    if (mGoogleApiClient.isConnected()) {
                        mGoogleApiClient.clearDefaultAccountAndReconnect();
                    } else {
                        mGoogleApiClient.connect();
                    }
                }
            } else {
                // An error with no resolution ends the sign-in with GOOGLE_ERROR.
                Toast.makeText(mActivity, "Google Access Failed. hasResolution false.",
                        Toast.LENGTH_LONG).show();
                if (mSignInListener != null) {
                    mSignInListener.onSignInResult(false, JoypleException
                            .getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_ERROR));
                }
                Logger.d(TAG + "onConnectionFaield");
            }
        }
    }

    /**
     * [Callback] GoogleApiClient.ConnectionCallbacks onConnectionSuspended()
     */
    @Override
    public void onConnectionSuspended(int cause) {
        Logger.d(TAG + " GoogleApiClient.ConnectionCallbacks onConnectionSuspended() ");
        // A suspended connection is reconnected at once.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.clearDefaultAccountAndReconnect();
        } else {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Finishes a connect() that stopped for the GET_ACCOUNTS prompt; other request codes are
     * ignored.
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_PERMISSION_GET_ACCOUNT) {
            // Grant is accepted only when exactly one result comes back and it is
            // PERMISSION_GRANTED.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Logger.d(TAG + "Permitted Get Account!!!");
                this.isAccountGranted = true;

                // connect() has already built the client from the pending builder, so this
                // connects that client.
                if (mGoogleApiClient != null) {
                    if (mGoogleApiClient.isConnected()) {
                        mGoogleApiClient.clearDefaultAccountAndReconnect();
                    } else {
                        mGoogleApiClient.connect();
                    }
                } else {
                    Logger.d(TAG + "mGoogleClient is null");

                    if (mSignInListener != null) {
                        mSignInListener.onSignInResult(false, JoypleException
                                .getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_ERROR));
                    }
                }

                // The builder was already consumed when connect() built the client, so clearing it
                // here stops a later connect() from building a second one.
                mGoogleApiClientBuilder = null;

            } else {
                Logger.d(TAG + "Permission request was denied.!!!");
                this.isAccountGranted = false;

                // A denial ends the sign-in as GOOGLE_ERROR.
                if (mSignInListener != null) {
                    mSignInListener.onSignInResult(false, JoypleException
                            .getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_ERROR));
                }
            }
        }
    }

    /**
     * Loads all achievements with a forced reload to learn each one's type and steps, then lets
     * setAchievementValue choose between reveal, increment and unlock. The listener is called
     * exactly once.
     */
    public void reportProgress(final String achId, final double progress,
                               final JoypleGPGStatusListener statusListener) {
        Games.Achievements.load(mGoogleApiClient, true).setResultCallback(
                new ResultCallback<Achievements.LoadAchievementsResult>() {
                    @Override
                    public void onResult(Achievements.LoadAchievementsResult result) {

                        // Maps achievement id to achievement, so setAchievementValue can look up
                        // one id.
                        Map<String, Achievement> mapAch = new HashMap<String, Achievement>();
                        if (result != null) {
                            int resultCode = result.getStatus().getStatusCode();
                            if (resultCode == GamesStatusCodes.STATUS_OK) {
                                if (result.getAchievements() != null) {
                                    AchievementBuffer m_achbuffer = result.getAchievements();
                                    for (final Achievement ach : m_achbuffer) {
                                        mapAch.put(ach.getAchievementId(), ach);
                                    }

                                    // Runs before the buffer is closed, because the mapped
                                    // achievements read from that buffer.
                                    boolean returnVal = setAchievementValue(achId, progress, mapAch);

                                    m_achbuffer.close();
                                    // True means a reveal, increment or unlock call was sent; it
                                    // does not confirm that the server applied it.
                                    statusListener.onResult(returnVal);
                                } else {
                                    statusListener.onResult(false);
                                }

                            } else {
                                statusListener.onResult(false);
                            }

                        } else {
                            // A null result, like a failed load, is reported as false.
                            statusListener.onResult(false);
                        }
                    }
                });
    }

    /**
     * Without the saved Games scope nothing happens and the listener is never called. Otherwise
     * the screen's result reaches the listener through onActivityResult.
     */
    public void showAchievements(final Activity activity,
                                 final JoypleGPGStatusListener statusListener) {
        if (this.isConnectedGames()) {
            Logger.d(TAG + "Achievemnets !!!");
            this.mStatusListener = statusListener;
            activity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient),
                    REQUEST_CODE_GPGHELPER_ACHIEVEMENT);
        }
    }

    /**
     * Unlike the other UI calls, this does not check the Games scope first.
     */
    public void showAllQuestsUI(final Activity activity,
                                final JoypleGPGResponseListener gpgResponseListener) {
        // A null listener keeps whichever quest listener was stored before.
        if (gpgResponseListener != null) {
            this.mQuestUIResultListener = gpgResponseListener;
        }

        activity.startActivityForResult(
                Games.Quests.getQuestsIntent(mGoogleApiClient, Quests.SELECT_ALL_QUESTS),
                REQUEST_CODE_GPGHELPER_QUEST);

    }

    /**
     * A null id opens the list of all leaderboards; any other id opens that one board. Without the
     * saved Games scope nothing happens.
     */
    public void showLeaderBoardById(Activity activity, String leaderboardId,
                                    JoypleGPGStatusListener statusListener) {
        if (this.isConnectedGames()) {
            Logger.d(TAG + "Leaderboard !!!");
            this.mStatusListener = statusListener;
            if (null == leaderboardId) {
                activity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient),
                        REQUEST_CODE_GPGHELPER_LEADERBOARD);
            } else {
                activity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient,
                        leaderboardId), REQUEST_CODE_GPGHELPER_LEADERBOARD);
            }
        }
    }

    /**
     * Starts a Games-only sign-in. If the Games scope is already saved, it refuses with
     * GOOGLE_ERROR instead of connecting again.
     */
    public void signIn(Activity activity, JoypleGPGSignListener signInListener) {
        if (this.isConnectedGames()) {
            Logger.d(TAG + "connected games!!!");

            if (signInListener != null) {
                signInListener.onSignInResult(false,
                        JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_ERROR));
            }
        } else {
            // Set before the builder is created, which clears the flag only for Plus, so the flag
            // stays true for this Games-only request.
            this.mRequestOnlyPGS = true;
            Logger.d("create APi Builder!!!");
            createApiClientBuilder(activity, (CLIENT_GAMES), signInListener);
            connect();
        }
    }

    /**
     * Signs out of Games, clears the local Games state and replaces the stored sign-in listener,
     * which then gets success at once without waiting for the sign-out result.
     */
    public void signOut(Activity activity, JoypleGPGSignListener signInListener) {
        Logger.d(TAG + "Sign Out!!!");
        Games.signOut(mGoogleApiClient);
        this.signOutEx();
        // Later connection callbacks also go to this listener.
        this.mSignInListener = signInListener;

        if (this.mSignInListener != null) {
            this.mSignInListener.onSignInResult(true, null);
        }
    }


    /**
     * Resets only the local Games state; the client connection is left as it is.
     */
    public void signOutEx() {
        Logger.d(TAG + "Signout Ex!!!");
        // Clears only the Games bit, so a Plus scope already saved stays.
        mCurrentClientsScope &= ~CLIENT_GAMES;
        mRequestOnlyPGS = false;

        JoypleSharedPreferenceManager.setAllowedPlayGames(this.mActivity, false);
    }

    /**
     * The score is sent without waiting for a result, so true means only that the call was made
     * while the Games scope was saved.
     */
    public void submitScore(long score, String leaderboardId, JoypleGPGStatusListener statusListener) {
        if (this.isConnectedGames()) {
            Logger.d(TAG + "Submit Score - leaderBaord = " + leaderboardId + "Score = " + score);
            Games.Leaderboards.submitScore(mGoogleApiClient, leaderboardId, score);

            if (statusListener != null) {
                statusListener.onResult(true);
            }

        } else {

            if (statusListener != null) {
                statusListener.onResult(false);
            }
        }
    }

    /**
     * Fire-and-forget; it does nothing without the saved Games scope.
     */
    public void incrementEvent(final String eventId, final int step) {
        if (this.isConnectedGames()) {
            Logger.d(TAG + "incrementalEvent eventId = " + eventId + " step = %d", step);
            Games.Events.increment(mGoogleApiClient, eventId, step);
        }
    }

    /**
     * Receives true or false from the achievement, leaderboard, score and activity-result paths.
     */
    public interface JoypleGPGStatusListener {
        void onResult(boolean success);
    }

    /**
     * A null exception comes with success; each failure carries a typed JoypleException template.
     */
    public interface JoypleGPGSignListener {
        void onSignInResult(final boolean success, final JoypleException ex);
    }

    /**
     * Receives the quest JSON built by convertQuestToJSONObject.
     */
    public interface JoypleGPGResponseListener {
        void onResponse(final JSONObject response);
    }

    public interface JoypleGPGPlusInfoListener {
        void onResultPlusInfo(String result);
    }
}
