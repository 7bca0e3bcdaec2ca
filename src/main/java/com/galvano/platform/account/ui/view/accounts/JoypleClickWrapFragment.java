/*
 * Shows a privacy terms row and a mobile terms row that the user ticks by tapping, and records
 * agreement once both are ticked. Each tap on a row flips its check flag, widens or narrows the
 * row, and starts agreeAni on the unticked icon or cancelAni on the ticked icon. The two animation
 * listeners are shared by both rows: when an animation ends they set icon visibility for every row
 * from the flags. When both flags are true they call doAgreement, which saves the status and
 * closes the screen. The separate add buttons open the matching policy page in a browser, with a
 * language segment in the path.
 */
package com.galvano.platform.account.ui.view.accounts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.galvano.android.utils.ObjectUtils;
import com.galvano.platform.JR;
import com.galvano.platform.account.core.GameLanguageType;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.internal.JoypleSharedPreferenceManager;
import com.galvano.platform.account.internal.Logger;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;

@SuppressLint("SetJavaScriptEnabled")
public class JoypleClickWrapFragment extends BaseFragment implements
        View.OnClickListener {
    /**
     * Base for both policy links; onClick appends either just the page path or a language segment
     * followed by the page path.
     */
    private static final String POLICY_HOST = "http://policy.example";
    private static final String PRIVATE_TERMS_URI = "/privacy";
    private static final String MOBILE_TERMS_URI = "/provision";

    /**
     * Tick state per row, false on a new fragment; onClick flips them, and the animation listeners
     * read them to pick which icons to show and whether to agree.
     */
    private boolean isPrivateCheck;
    private boolean isMobileCheck;

    /**
     * Each row has an unticked icon and a ticked icon, and only one of each pair is left visible
     * after an animation ends.
     */
    private ImageView privateTermAgreeIv;
    private ImageView privateTermAgreeClieckedIv;
    private ImageView mobileTermsAgreeIv;
    private ImageView mobileTermsAgreeClieckedIv;
    private RelativeLayout termsContentArea;
    private RelativeLayout privateTermsBtn;
    private RelativeLayout mobileTermsBtn;
    private RelativeLayout privateTermsAddBtn;
    private RelativeLayout mobileTermsAddBtn;

    /**
     * Loaded once in onCreateView and started on whichever icon was tapped; their end listeners
     * act on both rows at once, not only on the row that started them.
     */
    private Animation agreeAni;
    private Animation cancelAni;

    /**
     * Sets the inherited fragmentType and layoutId, with the layout id resolved by name through JR
     * when the fragment is constructed.
     */
    public JoypleClickWrapFragment() {
        fragmentType = FragmentType.CLICK_WRAP_FRAGMENT;
        layoutId = JR.layout("fragment_joyple_agreement");
    }

    /**
     * Called only from the animation listeners once both flags are true; it stores true as the
     * agreement status through the application context, then closes the screen with finish().
     */
    private void doAgreement() {
        JoypleSharedPreferenceManager.setAgreementStatus(activity.getApplicationContext(), true);
        finish();
    }

    public static JoypleClickWrapFragment newInstance() {
        JoypleClickWrapFragment cwf = new JoypleClickWrapFragment();
        return cwf;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View view) {
        // Unticking restores a wrap-content width and ticking stretches the row to the parent
        // width; the new LayoutParams carry no rules, so the row sits at the parent's top-left in
        // both cases.
        if (view.getId() == privateTermsBtn.getId()) {
            LayoutParams params;
            if (isPrivateCheck) {
                isPrivateCheck = false;
                params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                privateTermsBtn.setLayoutParams(params);
                // The flag is already false when cancelAni ends, so its listener shows the
                // unticked icon again.
                privateTermAgreeClieckedIv.startAnimation(cancelAni);
            } else {
                isPrivateCheck = true;
                params = new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
                privateTermsBtn.setLayoutParams(params);
                // The flag is set before the animation starts, so the agreeAni listener sees true
                // and shows the ticked icon; if the mobile row is already ticked, that same end
                // triggers doAgreement.
                privateTermAgreeIv.startAnimation(agreeAni);
            }

        } else if (view.getId() == mobileTermsBtn.getId()) {
            LayoutParams params;
            if (isMobileCheck) {
                isMobileCheck = false;
                params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                // Fresh LayoutParams drop earlier rules, so both branches re-add the top margin
                // and the BELOW and ALIGN_PARENT_LEFT rules that keep the mobile row under the
                // privacy row.
                params.topMargin = (int) getResources().getDimension(
                        JR.dimen("normal_padding"));
                params.addRule(RelativeLayout.BELOW, privateTermsBtn.getId());
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                mobileTermsBtn.setLayoutParams(params);

                mobileTermsAgreeClieckedIv.startAnimation(cancelAni);
            } else {
                isMobileCheck = true;
                params = new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
                params.topMargin = (int) getResources().getDimension(
                        JR.dimen("normal_padding"));
                params.addRule(RelativeLayout.BELOW, privateTermsBtn.getId());
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                mobileTermsBtn.setLayoutParams(params);

                mobileTermsAgreeIv.startAnimation(agreeAni);
            }
        } else if (view.getId() == privateTermsAddBtn.getId()) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // An empty game language falls back to the English entry of GameLanguageType. For ko
            // no segment is added; any other code goes before the page, e.g. lc ja gives
            // POLICY_HOST + /ja/privacy.
            String lc = Joyple.getInstance().getGameLanguage();
            if (ObjectUtils.isEmpty(lc)) {
                lc = GameLanguageType
                        .valueOf(GameLanguageType.GameLanguageEnglish);
            }
            Logger.d(TAG + " Language : " + lc);
            if ("ko".equals(lc)) {
                i.setData(Uri.parse(POLICY_HOST + PRIVATE_TERMS_URI));
            } else {
                i.setData(Uri.parse(POLICY_HOST + "/" + lc + PRIVATE_TERMS_URI));
            }
            // Hands the URI to whatever activity handles ACTION_VIEW; startActivity throws if no
            // activity can handle it.
            startActivity(i);
        } else if (view.getId() == mobileTermsAddBtn.getId()) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // Same language rule as the privacy link, with /provision as the page, e.g. lc en
            // gives POLICY_HOST + /en/provision.
            String lc = Joyple.getInstance().getGameLanguage();
            if (ObjectUtils.isEmpty(lc)) {
                lc = GameLanguageType
                        .valueOf(GameLanguageType.GameLanguageEnglish);
            }
            Logger.d(TAG + " Language : " + lc);
            if ("ko".equals(lc)) {
                i.setData(Uri.parse(POLICY_HOST + MOBILE_TERMS_URI));
            } else {
                i.setData(Uri.parse(POLICY_HOST + "/" + lc + MOBILE_TERMS_URI));
            }

            startActivity(i);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // rootView is read right after super.onCreateView, so the views are looked up only once
        // the base call has returned.
        termsContentArea = (RelativeLayout) rootView
                .findViewById(JR.id("agreement_content_ly"));

        privateTermsAddBtn = (RelativeLayout) rootView
                .findViewById(JR.id("private_terms_add_ly"));
        privateTermsBtn = (RelativeLayout) rootView
                .findViewById(JR.id("private_terms_ly"));
        privateTermAgreeIv = (ImageView) rootView
                .findViewById(JR.id("private_terms_agree_iv"));
        privateTermAgreeClieckedIv = (ImageView) rootView
                .findViewById(JR.id("private_terms_agree_clicked_iv"));

        mobileTermsAddBtn = (RelativeLayout) rootView
                .findViewById(JR.id("mobile_terms_add_ly"));
        mobileTermsBtn = (RelativeLayout) rootView
                .findViewById(JR.id("mobile_terms_ly"));
        mobileTermsAgreeIv = (ImageView) rootView
                .findViewById(JR.id("mobile_terms_agree_iv"));
        mobileTermsAgreeClieckedIv = (ImageView) rootView
                .findViewById(JR.id("mobile_terms_agree_clicked_iv"));

        // 레이아웃셋팅
        float width = getResources().getDimension(JR.dimen("terms_content_layout"));
        // The content area gets a fixed width from the terms_content_layout dimension, a float in
        // pixels truncated to int.
        LayoutParams params = new LayoutParams((int) width, LayoutParams.WRAP_CONTENT);

        // Only portrait and landscape set a bottom margin; any other orientation value leaves it
        // at 0.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            params.bottomMargin = (int) getResources().getDimension(JR.dimen("terms_content_margin_bottom"));
        } else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.bottomMargin = (int) getResources().getDimension(JR.dimen("terms_content_margin_bottom_land"));
        }
        // Centers the content horizontally and pins it to the parent's bottom.
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        termsContentArea.setLayoutParams(params);

        agreeAni = AnimationUtils.loadAnimation(getActivity(), JR.anim("terms_agreement"));
        agreeAni.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Checks both flags, not just the tapped row, so every row whose flag is true ends
                // up showing the ticked icon, whichever row started the animation.
                if (isPrivateCheck) {
                    privateTermAgreeIv.setVisibility(View.GONE);
                    privateTermAgreeClieckedIv.setVisibility(View.VISIBLE);
                }
                if (isMobileCheck) {
                    mobileTermsAgreeIv.setVisibility(View.GONE);
                    mobileTermsAgreeClieckedIv.setVisibility(View.VISIBLE);
                }

                // Agreement fires at the end of the animation rather than on the tap, so the last
                // tick is shown before the screen closes.
                if (isPrivateCheck == true && isMobileCheck == true) {
                    doAgreement();
                }
            }
        });

        cancelAni = AnimationUtils.loadAnimation(getActivity(), JR.anim("terms_cancel"));
        cancelAni.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Mirrors agreeAni: every row whose flag is false goes back to the unticked icon.
                if (!isPrivateCheck) {
                    privateTermAgreeIv.setVisibility(View.VISIBLE);
                    privateTermAgreeClieckedIv.setVisibility(View.GONE);
                }
                if (!isMobileCheck) {
                    mobileTermsAgreeIv.setVisibility(View.VISIBLE);
                    mobileTermsAgreeClieckedIv.setVisibility(View.GONE);
                }

                // Both flags can be true here only if the row being unticked was ticked again
                // before this cancel animation ended.
                if (isPrivateCheck == true && isMobileCheck == true) {
                    doAgreement();
                }
            }
        });

        // All four rows route to onClick, which tells them apart by view id.
        privateTermsAddBtn.setOnClickListener(this);
        mobileTermsAddBtn.setOnClickListener(this);

        privateTermsBtn.setOnClickListener(this);
        mobileTermsBtn.setOnClickListener(this);

        return rootView;
    }
}
