/*
 * Hosts a four-page tabbed account screen: a ViewPager holding profile, games web, account-manage
 * and settings pages, a tab bar whose on/off views mirror the selected page, and a top bar whose
 * title follows the shown fragment. Tab clicks and swipes both end in the same per-page logic,
 * which updates currentFragment and the top bar through initTopMenu. Fragments ask for navigation
 * through the FragmentAware callbacks, which all end in moveFragment or popFragment and share the
 * one-step back record in prevFragment. onCreate can open a chosen page or sub-screen from the
 * "VIEW_TYPE" intent extra. Activity and permission results are forwarded to the page fragments or
 * to the enabled login providers.
 */
package com.galvano.platform.account.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.JR;
import com.galvano.platform.Galvano;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.core.AuthType;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleProfileViewType;
import com.galvano.platform.account.internal.Logger;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.BaseFragmentPagerActivity;
import com.galvano.platform.account.ui.common.FragmentAware;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.account.ui.view.clickwrap.JoypleClickwrapWebFragment;
import com.galvano.platform.account.ui.view.games.JoypleWebFragment;
import com.galvano.platform.account.ui.view.profile.GalvanoAccountManageFragment;
import com.galvano.platform.account.ui.view.profile.GalvanoSettingFragment;
import com.galvano.platform.account.ui.view.profile.JoypleProfileFragment;

/**
 * The activity is its own page-change, fragment-callback and click listener; onCreate registers it
 * on the pager, the top buttons and the four tabs.
 */
public class GalvanoMainNoFriendsActivity extends BaseFragmentPagerActivity implements ViewPager.OnPageChangeListener,
        FragmentAware, View.OnClickListener {

    /**
     * getCount returns this, so the pager has exactly four positions, matching the four index
     * constants; a larger value without a new getItem case would give the extra positions the
     * default profile page.
     */
    private int NUM_PAGES = 4;

    /**
     * These page positions drive getItem, pagerRefresh, onCreate, onClick and onPageSelected; they
     * must stay distinct and within 0..NUM_PAGES-1 because each is a switch case label.
     */
    public static final int FRAGMENT_PAGE_1_INDEX = 0;
    public static final int FRAGMENT_PAGE_2_INDEX = 1;
    public static final int FRAGMENT_PAGE_3_INDEX = 2;
    public static final int FRAGMENT_PAGE_4_INDEX = 3;



    /**
     * The fragment treated as shown; set by tab changes, moveFragment and popFragment, and removed
     * by popFragment when a back step is restored.
     */
    private BaseFragment currentFragment;
    /**
     * A single back step, not a stack: moveFragment sets it only when isBackStepAdd is true, and a
     * second switch overwrites it, so only one level can be restored.
     */
    private BaseFragment prevFragment;
    /**
     * The four page fields are filled by getItem when the pager creates a page, or lazily by the
     * tab handlers; result forwarding reads profileFragment and accountFragment.
     */
    private BaseFragment profileFragment;
    private BaseFragment gameFragment;
    private BaseFragment accountFragment;
    private BaseFragment settingFragment;


    // Tab Menu View
    private RelativeLayout tabProfileBtn;
    /**
     * Each tab has an off image and an on layout; every tab handler shows the on layout of its own
     * tab and the off image of the other three, so exactly one tab looks selected.
     */
    private ImageView tabProfileOffIv;
    private RelativeLayout tabProfileOnLayout;
    private RelativeLayout tabGameBtn;
    private ImageView tabGameOffIv;
    private RelativeLayout tabGameOnLayout;
    private RelativeLayout tabAccountBtn;
    private ImageView tabAccountOffIv;
    private RelativeLayout tabAccountOnLayout;
    private RelativeLayout tabSettingBtn;
    private ImageView tabSettingOffIv;
    private RelativeLayout tabSettingOnLayout;

    /**
     * Builds pages on demand by position and stores each new instance in the matching field, so
     * after creation the field refers to the page the pager actually holds.
     */
    private class pagerAdapter extends FragmentPagerAdapter {

        public pagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public Fragment getItem(int position) {
            // Every case assigns a fragment, so a null return cannot come from this switch.
            BaseFragment baseFragment = null;

            switch (position) {
                case FRAGMENT_PAGE_1_INDEX:
                    profileFragment = JoypleProfileFragment.newInstance();
                    baseFragment = profileFragment;
                    break;
                case FRAGMENT_PAGE_2_INDEX:
                    // The games page is a web fragment given a fixed address string.
                    gameFragment = JoypleWebFragment.newInstance("http://games.studio.example/?platform=Y&lang=");
                    baseFragment = gameFragment;
                    break;
                case FRAGMENT_PAGE_3_INDEX:
                    accountFragment = GalvanoAccountManageFragment.newInstance();
                    baseFragment = accountFragment;
                    break;
                case FRAGMENT_PAGE_4_INDEX:
                    settingFragment = GalvanoSettingFragment.newInstance();
                    baseFragment = settingFragment;
                    break;
                // Any position outside 0..3 yields a profile page.
                default:
                    profileFragment = JoypleProfileFragment.newInstance();
                    baseFragment = profileFragment;
                    break;
            }

            return baseFragment;
        }
    }


    /**
     * LAYER fragments leave the top bar untouched; TOP_MENU fragments hide the back button and
     * show close; every non-LAYER type, SUB_MENU included, gets its title from getTitleRes.
     */
    private void initTopMenu(BaseFragment baseFragment) {
        if (!baseFragment.getFragmentType().getMenuType().equals(FragmentType.MenuType.LAYER)) {
            if (baseFragment.getFragmentType().getMenuType().equals(FragmentType.MenuType.TOP_MENU)) {
                backBtn.setVisibility(View.INVISIBLE);
                closeBtn.setVisibility(View.VISIBLE);
            }
            mainTitle.setText(baseFragment.getTitleRes());

            Logger.d(TAG + ", initTopMenu():%s", baseFragment.getFragmentType());
        }
    }


    /**
     * Required by FragmentAware; nothing happens here when a fragment starts.
     */
    @Override
    public void fragmentOnStart(BaseFragment baseFragment) {
    }

    /**
     * This overload does nothing; the three-argument overload below is the one that passes data
     * on.
     */
    @Override
    public void fragmentDataMove(BaseFragment oldFragment, BaseFragment newFragment, String data, boolean isFinish) {
    }


    /**
     * The plain switch always records a back step, so the old fragment can be restored by
     * popFragment.
     */
    @Override
    public void fragmentSwitch(BaseFragment oldFragment, BaseFragment newFragment) {
        moveFragment(oldFragment, newFragment, true);
    }


    /**
     * Lets the caller switch without overwriting prevFragment.
     */
    @Override
    public void fragmentSwitch(BaseFragment oldFragment, BaseFragment newFragment, boolean isBackStepAdd) {
        moveFragment(oldFragment, newFragment, isBackStepAdd);
    }

    @Override
    public void fragmentPushBack() {
        popFragment();
    }

    /**
     * The base pop runs first. The rest only runs when some earlier switch recorded a back step.
     * The current fragment is removed and the previous one becomes current. prevFragment is then
     * cleared, so a later pop without a new back step does not restore it again.
     */
    @Override
    public void popFragment() {
        super.popFragment();
        if (prevFragment != null) {
            removeFragment(currentFragment);
            // For these two types pagerRefresh is called with the account page, which selects
            // position 2, since neither type matches any of the four page types pagerRefresh
            // selects by.
            if (prevFragment.getFragmentType().equals(FragmentType.EMAIL_ENROLL_FRAGMENT) || prevFragment.getFragmentType().equals(FragmentType.ADDINFO_INFO_FRAGMENT)) {
                pagerRefresh(accountFragment);
                currentFragment = prevFragment;
            } else {
                currentFragment = prevFragment;
                // Only a restored TOP_MENU fragment rebuilds the pager and moves it to its page; a
                // restored SUB_MENU fragment only becomes current.
                if (currentFragment.getFragmentType().getMenuType().equals(FragmentType.MenuType.TOP_MENU)){
                    pagerRefresh(currentFragment);
                }
                Logger.d(TAG + ", popFragment(), removeFragment:%s, initTopMenu:%s", currentFragment.getFragmentType(), prevFragment.getFragmentType());
            }
            prevFragment = null;

        }
    }

    /**
     * Replaces newFragment's arguments with a bundle holding only data under "DATA", then switches
     * with a back step recorded; the fragment reads its input from that key.
     */
    @Override
    public void fragmentDataMove(BaseFragment oldFragment, BaseFragment newFragment, String data) {

        Logger.d(TAG + ",fragmentDataMove newFragment::::::::::::" + newFragment.getClass().getCanonicalName());
        Bundle bundle = new Bundle();
        bundle.putString("DATA", data);

        newFragment.setArguments(bundle);
        fragmentSwitch(oldFragment, newFragment);
    }


    /**
     * Dispatches on the target's menu type. Example: from the settings page to a SUB_MENU web
     * screen with isBackStepAdd true, showFragment(new, true) runs, currentFragment becomes the
     * web screen and prevFragment the settings page, so a later popFragment removes the web screen
     * and makes settings current again.
     */
    private void moveFragment(BaseFragment oldFragment, BaseFragment newFragment, boolean isBackStepAdd) {

        Logger.d(TAG + ",moveFragment newFragment::::::::::::" + newFragment.getClass().getCanonicalName());

        FragmentType.MenuType tmpMenuType = newFragment.getFragmentType().getMenuType();
        // A TOP_MENU target is switched in, then the pager is rebuilt and moved to the page
        // matching the target's type.
        if (tmpMenuType.equals(FragmentType.MenuType.TOP_MENU)) {
            switchFragments(oldFragment, newFragment);
            pagerRefresh(newFragment);
            currentFragment = newFragment;
            if (isBackStepAdd) {
                prevFragment = oldFragment;
            }
        } else if (tmpMenuType.equals(FragmentType.MenuType.SUB_MENU)) {
            // When leaving the email-enroll or add-info screen, the old fragment is removed
            // outright and the new one shown through the one-argument showFragment instead of the
            // back-step-aware overload.
            if (oldFragment.getFragmentType().equals(FragmentType.EMAIL_ENROLL_FRAGMENT) || oldFragment.getFragmentType().equals(FragmentType.ADDINFO_INFO_FRAGMENT)) {
                removeFragment(oldFragment);
                showFragment(newFragment);
            } else {
                showFragment(newFragment, isBackStepAdd);
            }

            currentFragment = newFragment;
            if (isBackStepAdd) {
                prevFragment = oldFragment;
            }
        } else if (tmpMenuType.equals(FragmentType.MenuType.LAYER)) {
            showLayerFragment(newFragment);
        }

        Logger.d(TAG + ", moveFragment(), fragmentType:%s, menuType:%s, backstep:%s", newFragment.getFragmentType(), newFragment.getFragmentType().getMenuType(), isBackStepAdd + "");
    }

    /**
     * Chooses the removal by menu type, since layers are shown by showLayerFragment and need the
     * matching removeLayerFragment; neither currentFragment nor prevFragment is touched.
     */
    @Override
    public void fragmentFinish(BaseFragment fragment) {
        if (fragment.getFragmentType().getMenuType().equals(FragmentType.MenuType.LAYER)) {
            removeLayerFragment(fragment);
        } else {
            removeFragment(fragment);
        }
        Logger.d(TAG + "fragmentFinish(), fragment:%s", fragment.getFragmentType().name());
    }




    /**
     * Installs a fresh adapter on every call, then selects the page whose type matches
     * newFragment. Example: ACCOUNT_MANAGE_FRAGMENT selects index 2. A type matching none of the
     * four leaves the pager on whatever page the new adapter starts at.
     */
    private void pagerRefresh(BaseFragment newFragment) {
        FragmentType fragmentType = newFragment.getFragmentType();

        pagerAdapter pagerAdapter = new pagerAdapter(pagerFragmentManager);
        mViewPager.setAdapter(pagerAdapter);
        // With four pages, a limit of 3 on each side of any position from 0 to 3 covers all the
        // other pages, so the pager keeps all four created.
        mViewPager.setOffscreenPageLimit(3);
        if (fragmentType.equals(FragmentType.PROFILE_INFO_FRAGMENT)) {
            mViewPager.setCurrentItem(FRAGMENT_PAGE_1_INDEX);
        } else if (fragmentType.equals(FragmentType.JOYPLE_GAMES_WEBVIEW)) {
            mViewPager.setCurrentItem(FRAGMENT_PAGE_2_INDEX);
        } else if (fragmentType.equals(FragmentType.ACCOUNT_MANAGE_FRAGMENT)) {
            mViewPager.setCurrentItem(FRAGMENT_PAGE_3_INDEX);
        } else if (fragmentType.equals(FragmentType.SETTING_INFO_FRAGMENT)) {
            mViewPager.setCurrentItem(FRAGMENT_PAGE_4_INDEX);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Super runs first so the base activity sees every result before it is routed here.
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d(TAG + " , Naver requestCode:" + requestCode + " ,resultCode:" + resultCode);

        // Profile image, album and camera results go to the profile tab
        if(requestCode == 9 ||
                requestCode == 8 ||
                requestCode == 7) {
            // For these codes a result other than RESULT_OK is dropped, and the method returns
            // either way, so the login providers never see them.
            if (resultCode == Activity.RESULT_OK) {
                profileFragment.onActivityResult(requestCode, resultCode, data);
            }

            return;
        }

        // Every other result goes to each enabled provider in turn with the same request code;
        // more than one provider may be enabled and receive it.
        Joyple joyple = Joyple.getInstance();

        if (joyple.getUseFacebook()) {
            joyple.onActivityResult(this, AuthType.FACEBOOK, requestCode, resultCode, data);
        }
        if (joyple.getUseGooglePlus()) {
            joyple.onActivityResult(this, AuthType.GOOGLE, requestCode, resultCode, data);
        }
        if (joyple.getUseNaver()) {
            joyple.onActivityResult(this, AuthType.NAVER, requestCode, resultCode, data);
        }
        if (joyple.getUseTwitter()) {
            joyple.onActivityResult(this, AuthType.TWITTER, requestCode, resultCode, data);
        }

    }


    /**
     * Reads the current flags and ORs in the hide-navigation, fullscreen and sticky-immersive
     * flags, so flags already set are kept; each version check adds a flag only on platforms that
     * define it.
     */
    @SuppressLint("InlinedApi")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setImmersiveMode() {

        View decorView = getWindow().getDecorView();
        int uiOptions = decorView.getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * Reapplied on every focus change, gained or lost, because the system can clear these flags
     * while the window is in use; onCreate applies them once at start.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        setImmersiveMode();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mViewPager and pagerFragmentManager are inherited and used right after this call, so the
        // base onCreate must have set them up.
        super.onCreate(savedInstanceState);

        backBtn = (RelativeLayout) findViewById(JR.id("galvano_main_back_btn"));
        backBtn.setOnClickListener(this);
        closeBtn = (RelativeLayout) findViewById(JR.id("galvano_main_close_btn"));
        closeBtn.setOnClickListener(this);

        mainTitle = (TextView) findViewById(JR.id("galvano_main_top_title_tv"));

        // The first page is set before this activity is registered as the page-change listener, so
        // the initial tab look comes from the layout rather than onPageSelected.
        mViewPager.setAdapter(new pagerAdapter(pagerFragmentManager));
        mViewPager.setCurrentItem(FRAGMENT_PAGE_1_INDEX);
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setOnPageChangeListener(this);


        tabProfileBtn = (RelativeLayout) findViewById(JR.id("galvano_main_tab_profile_btn"));
        tabProfileOffIv = (ImageView) findViewById(JR.id("galvano_main_tab_profile_off_iv"));
        tabProfileOnLayout = (RelativeLayout) findViewById(JR.id("galvano_main_tab_profile_on_ly"));

        tabGameBtn = (RelativeLayout) findViewById(JR.id("galvano_main_tab_game_btn"));
        tabGameOffIv = (ImageView) findViewById(JR.id("galvano_main_tab_game_off_iv"));
        tabGameOnLayout = (RelativeLayout) findViewById(JR.id("galvano_main_tab_game_on_ly"));

        // The account tab's views are looked up under the "help" ids.
        tabAccountBtn = (RelativeLayout) findViewById(JR.id("galvano_main_tab_help_btn"));
        tabAccountOffIv = (ImageView) findViewById(JR.id("galvano_main_tab_help_off_iv"));
        tabAccountOnLayout = (RelativeLayout) findViewById(JR.id("galvano_main_tab_help_on_ly"));

        tabSettingBtn = (RelativeLayout) findViewById(JR.id("galvano_main_tab_setting_btn"));
        tabSettingOffIv = (ImageView) findViewById(JR.id("galvano_main_tab_setting_off_iv"));
        tabSettingOnLayout = (RelativeLayout) findViewById(JR.id("galvano_main_tab_setting_on_ly"));

        tabProfileBtn.setOnClickListener(this);
        tabGameBtn.setOnClickListener(this);
        tabAccountBtn.setOnClickListener(this);
        tabSettingBtn.setOnClickListener(this);

        // Takes whatever profileFragment holds at this point; the VIEW_TYPE branches below and
        // later tab changes reassign it.
        currentFragment = profileFragment;

        // The extra is compared with JoypleProfileViewType enum names; a missing bundle, missing
        // key or unknown value leaves the pager on page 0.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String viewType = bundle.getString("VIEW_TYPE");

            // Selects the settings page, then opens the clickwrap web fragment as a switch from
            // settings with a back step, so back returns to settings.
            if (JoypleProfileViewType.JoypleProfileEULA.name().equals(viewType)) {
                currentFragment = settingFragment;
                mViewPager.setCurrentItem(FRAGMENT_PAGE_4_INDEX);
                fragmentDataMove(currentFragment, JoypleClickwrapWebFragment.newInstance("http://policy.studio.example"), "GalvanoSettingFragment");
            } else if (JoypleProfileViewType.JoypleProfileManageAccount.name().equals(viewType)) {
                currentFragment = accountFragment;
                mViewPager.setCurrentItem(FRAGMENT_PAGE_3_INDEX);
            } else if (JoypleProfileViewType.JoypleProfileSettings.name().equals(viewType)) {
                currentFragment = settingFragment;
                mViewPager.setCurrentItem(FRAGMENT_PAGE_4_INDEX);
            } else if (JoypleProfileViewType.JoypleProfileSupportCenter.name().equals(viewType)) {
                currentFragment = settingFragment;
                mViewPager.setCurrentItem(FRAGMENT_PAGE_4_INDEX);

                String supportUrl = "https://help.studio.example/account/auth.jsp?platform=JOYPLE&type=qna";
                // The game code and the local user's key are appended as query parameters, the key
                // under the name "appId".
                String param = "&" + "gameCode=" + Galvano.getGameCode();
                param += "&" + "appId=" + Profile.getLocalUser().getUserKey();


                fragmentDataMove(currentFragment, com.galvano.platform.account.ui.view.notice.JoypleWebFragment.newInstance(supportUrl + param), "GalvanoSettingFragment");
            } else if (JoypleProfileViewType.JoypleProfileAdGames.name().equals(viewType)) {
                currentFragment = gameFragment;
                mViewPager.setCurrentItem(FRAGMENT_PAGE_2_INDEX);
            } else if (JoypleProfileViewType.JoypleProfileUserInfo.name().equals(viewType)) {
                currentFragment = profileFragment;
                mViewPager.setCurrentItem(FRAGMENT_PAGE_1_INDEX);
            }
        }
        // Applied once here; onWindowFocusChanged keeps reapplying it.
        setImmersiveMode();
    }


    @Override
    public void onClick(View v) {

        // Tab clicks match by view id; each tab sets the pager page, updates the top bar, sets
        // currentFragment and flips the tab views, the same work onPageSelected does for that
        // page.
        if (v.getId() == tabProfileBtn.getId()) {
            // Moving the pager to a different page also fires onPageSelected through the
            // registered listener, so the tab state is set twice with the same result.
            mViewPager.setCurrentItem(FRAGMENT_PAGE_1_INDEX);
            // The field keeps the page the pager created, which gets the tab's results; a fresh
            // instance is made only before the pager has created it, to read its type and title
            // for the top bar.
            if (profileFragment == null)
                profileFragment = JoypleProfileFragment.newInstance();
            initTopMenu(profileFragment);
            currentFragment = profileFragment;

            tabProfileOffIv.setVisibility(View.GONE);
            tabProfileOnLayout.setVisibility(View.VISIBLE);

            tabGameOffIv.setVisibility(View.VISIBLE);
            tabGameOnLayout.setVisibility(View.GONE);
            tabAccountOffIv.setVisibility(View.VISIBLE);
            tabAccountOnLayout.setVisibility(View.GONE);
            tabSettingOffIv.setVisibility(View.VISIBLE);
            tabSettingOnLayout.setVisibility(View.GONE);



        } else if (v.getId() == tabGameBtn.getId()) {
            mViewPager.setCurrentItem(FRAGMENT_PAGE_2_INDEX);
            // As for the profile tab, a new instance is made only if the pager has not yet created
            // this page.
            if (gameFragment == null)
                gameFragment = JoypleWebFragment.newInstance("http://games.studio.example/?platform=Y&lang=");
            initTopMenu(gameFragment);
            currentFragment = gameFragment;

            tabProfileOffIv.setVisibility(View.VISIBLE);
            tabProfileOnLayout.setVisibility(View.GONE);
            tabGameOffIv.setVisibility(View.GONE);
            tabGameOnLayout.setVisibility(View.VISIBLE);
            tabAccountOffIv.setVisibility(View.VISIBLE);
            tabAccountOnLayout.setVisibility(View.GONE);
            tabSettingOffIv.setVisibility(View.VISIBLE);
            tabSettingOnLayout.setVisibility(View.GONE);

        } else if (v.getId() == tabAccountBtn.getId()) {
            mViewPager.setCurrentItem(FRAGMENT_PAGE_3_INDEX);
            if (accountFragment == null)
                accountFragment = GalvanoAccountManageFragment.newInstance();
            initTopMenu(accountFragment);
            currentFragment = accountFragment;

            tabProfileOffIv.setVisibility(View.VISIBLE);
            tabProfileOnLayout.setVisibility(View.GONE);
            tabGameOffIv.setVisibility(View.VISIBLE);
            tabGameOnLayout.setVisibility(View.GONE);
            tabAccountOffIv.setVisibility(View.GONE);
            tabAccountOnLayout.setVisibility(View.VISIBLE);
            tabSettingOffIv.setVisibility(View.VISIBLE);
            tabSettingOnLayout.setVisibility(View.GONE);
        } else if (v.getId() == tabSettingBtn.getId()) {
            mViewPager.setCurrentItem(FRAGMENT_PAGE_4_INDEX);
            if (settingFragment == null)
                settingFragment = GalvanoSettingFragment.newInstance();
            initTopMenu(settingFragment);
            currentFragment = settingFragment;

            tabProfileOffIv.setVisibility(View.VISIBLE);
            tabProfileOnLayout.setVisibility(View.GONE);
            tabGameOffIv.setVisibility(View.VISIBLE);
            tabGameOnLayout.setVisibility(View.GONE);
            tabAccountOffIv.setVisibility(View.VISIBLE);
            tabAccountOnLayout.setVisibility(View.GONE);
            tabSettingOffIv.setVisibility(View.GONE);
            tabSettingOnLayout.setVisibility(View.VISIBLE);
        } else if (v.getId() == closeBtn.getId()) {
            // The close button, shown by initTopMenu for TOP_MENU fragments, ends the whole
            // activity.
            finish();
        } else if (v.getId() == backBtn.getId()) {
        }
    }


    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Handles swipes as well as programmatic page changes; each case repeats the matching tab
     * click work, and a position outside 0..3 changes nothing.
     */
    @Override
    public void onPageSelected(int position) {

        switch (position) {
            case FRAGMENT_PAGE_1_INDEX:
                // The pager is already on this position, so this call does not move it.
                mViewPager.setCurrentItem(FRAGMENT_PAGE_1_INDEX);
                if (profileFragment == null)
                    profileFragment = JoypleProfileFragment.newInstance();
                initTopMenu(profileFragment);
                currentFragment = profileFragment;

                tabProfileOffIv.setVisibility(View.GONE);
                tabProfileOnLayout.setVisibility(View.VISIBLE);

                tabGameOffIv.setVisibility(View.VISIBLE);
                tabGameOnLayout.setVisibility(View.GONE);
                tabAccountOffIv.setVisibility(View.VISIBLE);
                tabAccountOnLayout.setVisibility(View.GONE);
                tabSettingOffIv.setVisibility(View.VISIBLE);
                tabSettingOnLayout.setVisibility(View.GONE);



                break;
            case FRAGMENT_PAGE_2_INDEX:
                mViewPager.setCurrentItem(FRAGMENT_PAGE_2_INDEX);
                if (gameFragment == null)
                    gameFragment = JoypleWebFragment.newInstance("http://games.studio.example/?platform=Y&lang=");
                initTopMenu(gameFragment);
                currentFragment = gameFragment;

                tabProfileOffIv.setVisibility(View.VISIBLE);
                tabProfileOnLayout.setVisibility(View.GONE);
                tabGameOffIv.setVisibility(View.GONE);
                tabGameOnLayout.setVisibility(View.VISIBLE);
                tabAccountOffIv.setVisibility(View.VISIBLE);
                tabAccountOnLayout.setVisibility(View.GONE);
                tabSettingOffIv.setVisibility(View.VISIBLE);
                tabSettingOnLayout.setVisibility(View.GONE);

                break;
            case FRAGMENT_PAGE_3_INDEX:
                mViewPager.setCurrentItem(FRAGMENT_PAGE_3_INDEX);
                // As in onClick, a new instance is made only if the pager has not yet created this
                // page.
                if (accountFragment == null)
                    accountFragment = GalvanoAccountManageFragment.newInstance();

                initTopMenu(accountFragment);
                currentFragment = accountFragment;

                tabProfileOffIv.setVisibility(View.VISIBLE);
                tabProfileOnLayout.setVisibility(View.GONE);
                tabGameOffIv.setVisibility(View.VISIBLE);
                tabGameOnLayout.setVisibility(View.GONE);
                tabAccountOffIv.setVisibility(View.GONE);
                tabAccountOnLayout.setVisibility(View.VISIBLE);
                tabSettingOffIv.setVisibility(View.VISIBLE);
                tabSettingOnLayout.setVisibility(View.GONE);
                break;
            case FRAGMENT_PAGE_4_INDEX:
                mViewPager.setCurrentItem(FRAGMENT_PAGE_4_INDEX);
                if (settingFragment == null)
                    settingFragment = GalvanoSettingFragment.newInstance();

                initTopMenu(settingFragment);
                currentFragment = settingFragment;

                tabProfileOffIv.setVisibility(View.VISIBLE);
                tabProfileOnLayout.setVisibility(View.GONE);
                tabGameOffIv.setVisibility(View.VISIBLE);
                tabGameOnLayout.setVisibility(View.GONE);
                tabAccountOffIv.setVisibility(View.VISIBLE);
                tabAccountOnLayout.setVisibility(View.GONE);
                tabSettingOffIv.setVisibility(View.GONE);
                tabSettingOnLayout.setVisibility(View.VISIBLE);
                break;
        }

    }

    /**
     * Only the profile and account pages receive permission results, and only once their fields
     * are set; the game and settings pages never get them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(profileFragment != null){
            profileFragment.onRequestPermissionsResult(requestCode, permissions,grantResults);
        }
        if(accountFragment != null){
            accountFragment.onRequestPermissionsResult(requestCode, permissions,grantResults);
        }
    }

    public static final int REQUEST_CODE_PERMISSION_READ_EXTERNAL_STORAGE = 223;
}
