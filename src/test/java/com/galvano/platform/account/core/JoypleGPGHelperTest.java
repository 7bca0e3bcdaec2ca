/*
 * Drives Play Games sign-in, leaderboards, achievements, events and quests through the
 * JoypleGPGHelper singleton the way a game would. GameActivity passes activity and permission
 * results back to the SDK via JoypleActivityHelper. Outcomes are captured by three listeners into
 * signIns, statuses and responses, and tests wait on those lists with await. Because the helper
 * outlives each test, startPlayGames sets a Google account and a successful Play services status
 * and then signs out, and signOutOfPlayGames runs again after every test. Screens are simulated by
 * taking the next activity started for result and feeding a result back to it.
 */
package com.galvano.platform.account.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.galvano.platform.JR;
import com.galvano.platform.account.internal.JoypleSharedPreferenceManager;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.quest.Quest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Play Games through JoypleGPGHelper as a game calls it, against the Play services stand-in. The
 * game's activity hands its results to the SDK as the example game does.
 */
public class JoypleGPGHelperTest extends JoypleTestCase {

    /** A game's activity that forwards activity and permission results to the SDK. */
    public static class GameActivity extends Activity {
        /**
         * The helper's screens report their outcome only through JoypleActivityHelper, so results
         * delivered with receiveResult reach the listeners through this call.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            JoypleActivityHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        }

        /**
         * Carries the answer to the GET_ACCOUNTS request made when a Plus client connects; tests
         * call this method directly to grant or deny it.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            JoypleActivityHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The same instance in every test, which is why sign-out runs both before and after each test.
     */
    private final JoypleGPGHelper gpg = JoypleGPGHelper.getInstance();
    /** Sign-in results: 0 for success, else the exception's code. */
    private final List<Integer> signIns = new ArrayList<Integer>();
    /**
     * One Boolean per status callback, for example whether a score was submitted or a screen was
     * left normally.
     */
    private final List<Boolean> statuses = new ArrayList<Boolean>();
    private final List<JSONObject> responses = new ArrayList<JSONObject>();

    /**
     * Success is recorded as 0 and failure as the exception's code, so ex must be present on
     * failure. For example, [0, -400] reads as one success followed by one failure.
     */
    private final JoypleGPGHelper.JoypleGPGSignListener signListener = (success, ex) -> signIns.add(success ? 0 : ex.getErrorCode());
    private final JoypleGPGHelper.JoypleGPGStatusListener statusListener = statuses::add;
    private final JoypleGPGHelper.JoypleGPGResponseListener responseListener = responses::add;

    @Before
    public void startPlayGames() {
        // Replaces the base class's plain Activity so that results are forwarded to the SDK.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        GoogleAuthUtil.setAccount("player@example.com", "google-oauth-token");
        GooglePlayServicesUtil.setStatus(ConnectionResult.SUCCESS);
        // Also run before each test, so a helper left signed in by another test class starts
        // clean.
        signOutOfPlayGames();
    }

    /** The helper is process-wide: each test starts and leaves signed out of Play Games. */
    @After
    public void signOutOfPlayGames() {
        gpg.disconnect();
        gpg.signOutEx();
    }

    /**
     * Asserts exactly one successful callback and then clears the list, so later checks in the
     * test see only new sign-in results.
     */
    private void signIn() throws Exception {
        gpg.signIn(activity, signListener);
        await(() -> !signIns.isEmpty());
        assertEquals(Arrays.asList(0), signIns);
        signIns.clear();
    }

    /**
     * Consumes the next started-for-result intent and checks its request code; calling it twice
     * reads two different starts.
     */
    private Intent startedForResult(int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    /**
     * Removes the oldest response, so consecutive calls pair each request with its own answer in
     * order.
     */
    private JSONObject awaitResponse() throws Exception {
        await(() -> !responses.isEmpty());
        return responses.remove(0);
    }

    @Test
    public void signInConnectsGamesOnlyAndSignOutLeavesIt() throws Exception {
        gpg.signIn(activity, signListener);
        // isConnecting is true right after signIn returns, so the connection completes later and
        // its result must be awaited.
        assertTrue(gpg.isConnecting());
        await(() -> !signIns.isEmpty());

        assertEquals(Arrays.asList(0), signIns);
        assertTrue(gpg.isSignIn() && gpg.isConnected() && gpg.isConnectedGames() && gpg.hasGamesScope());
        assertFalse(gpg.isConnectedPlus());
        assertNull(gpg.getAccountName());

        // signOut reports through the same listener, so a second 0 follows the sign-in's 0.
        gpg.signOut(activity, signListener);
        assertEquals(Arrays.asList(0, 0), signIns);
        assertFalse(gpg.isConnectedGames() || gpg.hasGamesScope());
        // The Games-only client has no Plus account to clear.
        gpg.expires();
        gpg.disconnect();
        assertFalse(gpg.isSignIn());
    }

    @Test
    public void aPlusClientConnectsOnceTheAccountsPermissionIsGranted() throws Exception {
        // Asking for a Plus client makes connect request GET_ACCOUNTS first, and it does not start
        // connecting until the answer arrives.
        gpg.createApiClientBuilder(activity, JoypleGPGHelper.CLIENT_GAMES | JoypleGPGHelper.CLIENT_PLUS, signListener);
        gpg.connect();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(JoypleGPGHelper.REQUEST_CODE_PERMISSION_GET_ACCOUNT, request.requestCode);
        assertFalse(gpg.isConnecting());

        // The permission is granted in the application and also reported as granted in the result.
        // Only then does the connection go ahead and the account name become available.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        await(() -> !signIns.isEmpty());

        assertEquals(Arrays.asList(0), signIns);
        assertTrue(gpg.isConnectedGames() && gpg.isConnectedPlus());
        assertEquals("player@example.com", gpg.getAccountName());
    }

    @Test
    public void aSignInWithoutAnAccountGoesThroughTheSignInScreen() throws Exception {
        // With no account available, signIn falls back to a sign-in screen started for result with
        // the SIGN_IN action.
        GoogleAuthUtil.setAccount(null, null);
        gpg.signIn(activity, signListener);
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent signInScreen = startedForResult(JoypleGPGHelper.REQUEST_CODE_GPGHELPER_SIGNIN);
        assertEquals("SIGN_IN", signInScreen.getAction());

        // The player picks an account on the screen.
        GoogleAuthUtil.setAccount("player@example.com", "google-oauth-token");
        // The account is set before RESULT_OK is returned so that the retried connection finds it.
        shadowOf(activity).receiveResult(signInScreen, Activity.RESULT_OK, null);
        await(() -> !signIns.isEmpty());

        assertEquals(Arrays.asList(0), signIns);
        assertTrue(gpg.isConnectedGames());
    }

    @Test
    public void anOpenSessionSignsInToPlayGamesWhenTheGamesScopeWasKept() throws Exception {
        // Play Games was allowed on an earlier run of the game.
        JoypleSharedPreferenceManager.setAllowedPlayGames(context, true);

        // The stored Play Games flag makes an opened session start the Play Games sign-in by
        // itself. No listener is involved, so the test waits on isSignIn.
        loginAsGuest();
        await(() -> gpg.isSignIn());

        assertTrue(gpg.isConnectedGames() && gpg.hasGamesScope());
    }

    /** The sign-in listener can use Play Games as soon as it hears of the sign-in. */
    @Test
    public void aSignInListenerSubmitsAScoreOnSuccess() throws Exception {
        // The listener calls submitScore inside its success callback, which shows the client is
        // usable at that point. statuses then gets true and the leaderboard stores 300.
        gpg.signIn(activity, (success, ex) -> gpg.submitScore(300, "board-first", statusListener));
        await(() -> !statuses.isEmpty());

        assertEquals(Arrays.asList(true), statuses);
        assertEquals(Long.valueOf(300), Games.Leaderboards.getScore("board-first"));
    }

    @Test
    public void scoresGoToTheLeaderboardAndItsScreenReportsBack() throws Exception {
        signIn();
        // The score is checked right after the call without waiting, so submitScore has already
        // stored it by the time it returns.
        gpg.submitScore(1200, "board-stage1", statusListener);
        assertEquals(Long.valueOf(1200), Games.Leaderboards.getScore("board-stage1"));

        // The screen's text shows the stored score. Returning RESULT_CANCELED reports false after
        // submitScore's true. A null id opens the all-boards view, which only starts a screen and
        // adds no status.
        gpg.showLeaderBoardById(activity, "board-stage1", statusListener);
        Intent screen = startedForResult(JoypleGPGHelper.REQUEST_CODE_GPGHELPER_LEADERBOARD);
        assertEquals("board-stage1: 1200", screen.getStringExtra("text"));
        shadowOf(activity).receiveResult(screen, Activity.RESULT_CANCELED, null);

        gpg.showLeaderBoardById(activity, null, statusListener);
        assertEquals("VIEW_LEADERBOARDS", startedForResult(JoypleGPGHelper.REQUEST_CODE_GPGHELPER_LEADERBOARD).getAction());
        assertEquals(Arrays.asList(true, false), statuses);
    }

    /**
     * Clears statuses first so the returned value is this report's answer alone.
     */
    private boolean report(String achievementId, double percent) throws Exception {
        statuses.clear();
        gpg.reportProgress(achievementId, percent, statusListener);
        await(() -> !statuses.isEmpty());
        return statuses.get(0);
    }

    @Test
    public void progressIncrementsOrUnlocksAchievementsAndTheirScreenShowsIt() throws Exception {
        // One standard achievement and one incremental achievement of 10 steps.
        Games.Achievements.define("ach-first-win", Achievement.TYPE_STANDARD, 0);
        Games.Achievements.define("ach-ten-wins", Achievement.TYPE_INCREMENTAL, 10);
        signIn();

        // On the incremental one, 50 percent becomes 5 of 10 steps and reports true. The further
        // 30 percent reports false and the screen still shows 5/10. The standard one reports false
        // at 99 and true only at 100.
        assertTrue(report("ach-ten-wins", 50));
        assertFalse(report("ach-ten-wins", 30));
        assertFalse(report("ach-first-win", 99));
        assertTrue(report("ach-first-win", 100));

        statuses.clear();
        gpg.showAchievements(activity, statusListener);
        Intent screen = startedForResult(JoypleGPGHelper.REQUEST_CODE_GPGHELPER_ACHIEVEMENT);
        assertEquals("ach-first-win state 0 steps 0/0\nach-ten-wins state 1 steps 5/10\n", screen.getStringExtra("text"));
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(true), statuses);
    }

    @Test
    public void eventsCompleteAQuestWhoseMilestoneIsClaimed() throws Exception {
        // The quest is tied to event-win with a target of 3. Its milestone id is the quest id plus
        // "-milestone", and it carries the reward bytes given here.
        Games.Quests.define("quest-wins", "Three wins", "Win three matches", "event-win", 3, "100 gold".getBytes());
        signIn();
        // 1 plus 2 brings the event to 3, the quest's target, so the fetch below reports it
        // completed with currentcount 3.
        gpg.incrementEvent("event-win", 1);
        gpg.incrementEvent("event-win", 2);

        gpg.fetchQuestById("quest-wins", responseListener);
        JSONObject quest = awaitResponse();
        assertEquals(0, quest.getInt("status"));
        assertEquals(Quest.STATE_COMPLETED, quest.getInt("state"));
        JSONObject milestone = quest.getJSONObject("milestone");
        assertEquals("quest-wins-milestone", milestone.getString("id"));
        assertEquals(3, milestone.getInt("currentcount"));

        // The player picks the quest on the quests screen, which hands it back.
        gpg.showAllQuestsUI(activity, responseListener);
        Intent screen = startedForResult(JoypleGPGHelper.REQUEST_CODE_GPGHELPER_QUEST);
        assertTrue(screen.getStringExtra("text").contains("Three wins 3/3\n"));
        List<Quest> loaded = new ArrayList<Quest>();
        // The result intent has to carry a real Quest, so the quest is first loaded through the
        // client. The picked quest then reaches responseListener as JSON with its description.
        Games.Quests.loadByIds(gpg.mGoogleApiClient, true, "quest-wins").setResultCallback(result -> loaded.add(result.getQuests().get(0)));
        await(() -> !loaded.isEmpty());
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, new Intent().putExtra("quest", loaded.get(0)));
        assertEquals("Win three matches", awaitResponse().getString("description"));

        // Claiming returns the milestone with the reward bytes turned back into text.
        gpg.claimMilestone("quest-wins-milestone", "quest-wins", responseListener);
        JSONObject claimed = awaitResponse();
        assertEquals(0, claimed.getInt("status"));
        assertEquals("100 gold", claimed.getJSONObject("milestone").getString("completionrewarddata"));
    }

    @Test
    public void claimAndFetchFailuresAreMappedToTheHelpersStatus() throws Exception {
        Games.Quests.define("quest-done", "Done", "Claimed before", "event-done", 1, new byte[0]);
        signIn();
        gpg.incrementEvent("event-done", 1);
        // The first claim succeeds with status 0. Repeating it gives 5, an unknown quest gives 6,
        // and no active network gives 4.
        gpg.claimMilestone("quest-done-milestone", "quest-done", responseListener);
        assertEquals(0, awaitResponse().getInt("status"));

        gpg.claimMilestone("quest-done-milestone", "quest-done", responseListener);
        assertEquals(5, awaitResponse().getInt("status"));
        gpg.claimMilestone("quest-done-milestone", "no-such-quest", responseListener);
        assertEquals(6, awaitResponse().getInt("status"));
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        gpg.claimMilestone("quest-done-milestone", "quest-done", responseListener);
        assertEquals(4, awaitResponse().getInt("status"));

        // A failed fetch gives status -2, and the JSON carries no quest fields such as id.
        gpg.fetchQuestById("no-such-quest", responseListener);
        JSONObject fetched = awaitResponse();
        assertEquals(-2, fetched.getInt("status"));
        assertFalse(fetched.has("id"));
    }

    @Test
    public void playServicesAndConnectionFailuresAreReported() throws Exception {
        // With SUCCESS the check reports nothing. SERVICE_MISSING reports ACCESS_FAILED to the
        // session callback and shows a toast.
        gpg.checkPlayServicesInstalled(activity, callback);
        GooglePlayServicesUtil.setStatus(ConnectionResult.SERVICE_MISSING);
        gpg.checkPlayServicesInstalled(activity, callback);
        assertEquals(Arrays.asList(JoypleSession.State.ACCESS_FAILED), states);
        assertEquals("Google Play Services must be installed.", ShadowToast.getTextOfLatestToast());

        // Each failure ends a sign-in with a negative code: NETWORK_ERROR gives -400 with the
        // network alert toast, SERVICE_DISABLED gives -420, and backing out of the sign-in screen
        // gives -402.
        GooglePlayServicesUtil.setStatus(ConnectionResult.NETWORK_ERROR);
        gpg.signIn(activity, signListener);
        await(() -> signIns.size() == 1);
        assertEquals(context.getString(JR.string("joyple_alert_network_status")), ShadowToast.getTextOfLatestToast());
        GooglePlayServicesUtil.setStatus(ConnectionResult.SERVICE_DISABLED);
        gpg.signIn(activity, signListener);
        await(() -> signIns.size() == 2);
        assertEquals("Google Access Failed. hasResolution false.", ShadowToast.getTextOfLatestToast());

        // Without an account the sign-in screen opens, and the player backs out of it.
        GooglePlayServicesUtil.setStatus(ConnectionResult.SUCCESS);
        GoogleAuthUtil.setAccount(null, null);
        gpg.signIn(activity, signListener);
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        shadowOf(activity).receiveResult(startedForResult(JoypleGPGHelper.REQUEST_CODE_GPGHELPER_SIGNIN), Activity.RESULT_CANCELED, null);

        assertEquals(Arrays.asList(-400, -420, -402), signIns);
        assertFalse(gpg.isSignIn() || gpg.hasGamesScope());
    }

    @Test
    public void aDeniedPermissionAndPlayGamesScreenSignOutsEndTheSignIn() throws Exception {
        // A Plus-only client asks for GET_ACCOUNTS, and a denied answer fails the sign-in with
        // -420 without connecting.
        gpg.createApiClientBuilder(activity, JoypleGPGHelper.CLIENT_PLUS, signListener);
        gpg.connect();
        activity.onRequestPermissionsResult(JoypleGPGHelper.REQUEST_CODE_PERMISSION_GET_ACCOUNT,
                new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList(-420), signIns);
        assertFalse(gpg.isSignIn());
        signIns.clear();

        // The player signs out of Play Games on its leaderboard screen.
        signIn();
        // RESPONSE_CODE_GPGHELPER_LOGOUT from a Play Games screen drops the Games connection and
        // scope, so a later submitScore reports false.
        gpg.showLeaderBoardById(activity, "board-stage1", statusListener);
        shadowOf(activity).receiveResult(startedForResult(JoypleGPGHelper.REQUEST_CODE_GPGHELPER_LEADERBOARD),
                JoypleGPGHelper.RESPONSE_CODE_GPGHELPER_LOGOUT, null);
        assertFalse(gpg.isConnectedGames() || gpg.hasGamesScope());
        gpg.submitScore(10, "board-stage1", statusListener);
        assertEquals(Arrays.asList(false), statuses);

        // Play Games could not sign the player in from its screen.
        signIn();
        // RESPONSE_CODE_GPGHELPER_SIGN_FAILED from the achievements screen reaches the sign-in
        // listener of the last signIn as -400.
        gpg.showAchievements(activity, statusListener);
        shadowOf(activity).receiveResult(startedForResult(JoypleGPGHelper.REQUEST_CODE_GPGHELPER_ACHIEVEMENT),
                JoypleGPGHelper.RESPONSE_CODE_GPGHELPER_SIGN_FAILED, null);
        assertEquals(Arrays.asList(-400), signIns);
    }
}
