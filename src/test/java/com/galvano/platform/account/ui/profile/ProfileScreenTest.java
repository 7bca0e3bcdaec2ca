/*
 * Checks how the account screen, GalvanoMainNoFriendsActivity, opens, pages between its four tabs
 * and closes. Each test opens the screen through showProfile, which calls the SDK and builds the
 * activity from the intent the SDK started. The current page is read from the main ViewPager, and
 * the tab state from the top title and each tab's on and off views. Application.mainFlag is
 * cleared before every further open within a test, because the close test shows it stays true
 * while the screen is up and is cleared only once the result is handed back.
 */
package com.galvano.platform.account.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.api.ui.Application;
import com.galvano.platform.account.core.JoypleActivityHelper;
import com.galvano.platform.account.core.JoypleProfileViewType;
import com.galvano.platform.account.ui.GalvanoMainNoFriendsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Opening the account screen on a tab, moving between the tabs, closing it. */
public class ProfileScreenTest extends ProfileTestCase {

    private int page() {
        // Page indexes run 0 profile, 1 games, 2 help and 3 settings, the same order the tab
        // arrays below use.
        return ((ViewPager) view("galvano_main_pager")).getCurrentItem();
    }

    @Test
    public void showProfileOpensTheTabOfEachViewType() {
        // Both arrays are indexed by the view type's ordinal, so adding or reordering
        // JoypleProfileViewType values requires extending them. The last three types all land on
        // the settings tab.
        String[] titles = {"ui_profile_profile_tab_title", "ui_profile_games_tab_title", "ui_setting_account_btn_title",
                "ui_profile_setting_tab_title", "ui_profile_setting_tab_title", "ui_profile_setting_tab_title"};
        int[] pages = {0, 1, 2, 3, 3, 3};
        for (JoypleProfileViewType type : JoypleProfileViewType.values()) {
            Application.mainFlag = false;
            showProfile(type);
            assertEquals(type.name(), pages[type.ordinal()], page());
            assertEquals(type.name(), string(titles[type.ordinal()]), text("galvano_main_top_title_tv"));
            // Finishing the activity is not relied on to clear mainFlag; the next pass clears the
            // flag itself before opening again.
            main.finish();
        }
        // The support center and the terms are web pages over the settings tab.
        assertEquals("http://policy.studio.example", loadedUrl("CLICKWRAP_WEBVIEW_FRAGMENT"));
        Application.mainFlag = false;
        showProfile(JoypleProfileViewType.JoypleProfileSupportCenter);
        // The support URL ends with the local user's key, so the expected string is built at run
        // time.
        assertEquals("https://help.studio.example/account/auth.jsp?platform=JOYPLE&type=qna&gameCode=1001&appId="
                + Profile.getLocalUser().getUserKey(), loadedUrl("NOTICE_WEBVIEW_FRAGMENT"));

        Application.mainFlag = false;
        // showEULA also starts the account screen; start builds it from the recorded intent, and
        // it opens on the settings tab.
        joyple.showEULA(activity);
        start();
        assertEquals(3, page());
        assertEquals("http://policy.studio.example", loadedUrl("CLICKWRAP_WEBVIEW_FRAGMENT"));

        // The deprecated Joyple.main opens the same screen.
        joyple.main(activity);
        // Idling the looper makes sure the start issued by main is recorded before the next
        // started activity is taken.
        ShadowLooper.idleMainLooper();
        assertEquals(GalvanoMainNoFriendsActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void backOnTheProfileTabItsPageStillTakesTheImageResults() {
        showProfile(JoypleProfileViewType.JoypleProfileUserInfo);
        tap("galvano_main_tab_setting_btn");
        tap("galvano_main_tab_profile_btn");

        // profileFragment is private and is read by reflection. The test requires it to be still
        // added after the round trip through another tab.
        assertTrue(((Fragment) ReflectionHelpers.getField(main, "profileFragment")).isAdded());
    }

    @Test
    public void theProfileTabShowsThePlayerOfEachLogin() throws Exception {
        showProfile(JoypleProfileViewType.JoypleProfileUserInfo);
        // The guest's key is kept before logout so the second login's key can be shown to differ.
        String guestKey = joyple.getProfileSync().getUser().getUserKey();
        assertEquals(guestKey, text("profile_userkey_tv"));
        main.finish();

        joyple.logout();
        joyple.join(activity, callback, "second.player@example.com", "secret12");
        awaitStates(2);
        Application.mainFlag = false;
        showProfile(JoypleProfileViewType.JoypleProfileUserInfo);
        assertEquals(joyple.getProfileSync().getUser().getUserKey(), text("profile_userkey_tv"));
        assertFalse(guestKey.equals(text("profile_userkey_tv")));
    }

    @Test
    public void tabsSwitchByButtonAndBySwipeAndCloseEndsTheScreen() {
        showProfile(JoypleProfileViewType.JoypleProfileUserInfo);
        String[] tabs = {"profile", "game", "help", "setting"};
        String[] titles = {"ui_profile_profile_tab_title", "ui_profile_games_tab_title", "ui_setting_account_btn_title", "ui_profile_setting_tab_title"};
        // The order 2, 1, 3, 0 visits every tab and never repeats the tab already selected, so
        // each tap is a real switch.
        for (int i : new int[]{2, 1, 3, 0}) {
            tap("galvano_main_tab_" + tabs[i] + "_btn");
            assertEquals(i, page());
            assertEquals(string(titles[i]), text("galvano_main_top_title_tv"));
            // Exactly one tab shows its on layout, and every other tab shows its off image.
            for (int j = 0; j < tabs.length; j++) {
                assertEquals(i == j, view("galvano_main_tab_" + tabs[j] + "_on_ly").isShown());
                assertEquals(i != j, view("galvano_main_tab_" + tabs[j] + "_off_iv").isShown());
            }
        }
        // A swipe selects the page as the pager does after a drag.
        ((ViewPager) view("galvano_main_pager")).setCurrentItem(3, true);
        // Selecting the page through the pager alone must update the title and the tab highlight,
        // just as a button tap does.
        assertEquals(string("ui_profile_setting_tab_title"), text("galvano_main_top_title_tv"));
        assertTrue(view("galvano_main_tab_setting_on_ly").isShown());

        assertTrue(Application.mainFlag);
        tap("galvano_main_close_btn");
        assertTrue(main.isFinishing());
        // The finished screen's result is passed to the helper with request code 15002, as the
        // game's activity would pass it; only after that is mainFlag expected to be false.
        JoypleActivityHelper.getInstance().onActivityResult(15002, shadowOf(main).getResultCode(), shadowOf(main).getResultIntent());
        assertFalse(Application.mainFlag);
    }
}
