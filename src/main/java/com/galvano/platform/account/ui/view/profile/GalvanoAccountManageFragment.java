/*
 * Shows which login services the signed-in user has linked and lets them link more. onCreateView
 * binds the views in initialLayout, loads the cached user and service list from Profile, and
 * setAccountsInfo switches each service between its connected row and its add button. An add tap
 * goes through callThirdPartyConnect, which hands AuthClient two callbacks: session states go to
 * onConnect, and the link result goes to thirdConnectServiceCallback, whose success path refetches
 * the profile and redraws. When a Facebook link hits an account already held by another user, an
 * overlay can send getAlreadyConnectedAccount's verify request, which closes the activity with the
 * result. The email tiles open email setup or enrollment fragments instead.
 */
package com.galvano.platform.account.ui.view.profile;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.GameInfoManager;
import com.galvano.platform.JR;
import com.galvano.platform.Galvano;
import com.galvano.platform.account.GalvanoAccounts;
import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.core.AuthClient;
import com.galvano.platform.account.core.AuthClientFacebook;
import com.galvano.platform.account.core.AuthClientNaver;
import com.galvano.platform.account.core.AuthType;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleActivityHelper;
import com.galvano.platform.account.core.JoypleGPGHelper;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.internal.Logger;
import com.galvano.platform.account.model.JoypleService;
import com.galvano.platform.account.model.JoypleUser;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.account.ui.common.GalvanoViewEventListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/***************************************************
 * 조이씨티 계정관리 프래그먼트
 *
 ***************************************************/
public class GalvanoAccountManageFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Matched against JoypleService.getServiceType() in setAccountsInfo; "facebook" and
     * "facebook_canvas" both drive the same Facebook row.
     */
    private static final String SERVICE_TYPE_EMAIL = "joyple";
    private static final String SERVICE_TYPE_GOOGLE = "google";
    private static final String SERVICE_TYPE_FACEBOOK = "facebook";
    private static final String SERVICE_TYPE_FACEBOOK_CANVAS = "facebook_canvas";
    private static final String SERVICE_TYPE_TWITTER = "twitter";
    private static final String SERVICE_TYPE_KAKAO = "kakao";
    private static final String SERVICE_TYPE_NAVER = "naver";

    /**
     * Sent as the third pipe-separated field of the data handed to JoypleEmailSetupFragment, so
     * that screen knows which fragment opened it.
     */
    private static final String PRE_FRAGMENT_NAME = "GalvanoAccountManageFragment";

    /**
     * Compared with JoypleService.isConnected(); each layout*Accounts method checks these two
     * values with if / else-if, so any other value leaves that service's row and button unchanged.
     */
    private static final int SERVICE_ON     = 1;
    private static final int SERVICE_OFF    = 0;

    private RelativeLayout topContentArea;
    private RelativeLayout addConnectArea;

    private RelativeLayout addAccountExplainLayout;

    private LinearLayout connectedAccountLayout;

    private RelativeLayout connectedEmailLayout;
    private RelativeLayout connectedGoogleLayout;
    private RelativeLayout connectedFacebookLayout;
    private RelativeLayout connectedTwitterLayout;
    private RelativeLayout connectedKakaoLayout;
    private RelativeLayout connectedNaverLayout;

    private RelativeLayout addEmailBtn;
    private RelativeLayout addGoogleBtn;
    private RelativeLayout addFacebookBtn;
    private RelativeLayout addTwitterBtn;
    private RelativeLayout addKakaoBtn;
    private RelativeLayout addNaverBtn;

    private TextView emailAccount;
    private TextView googleAccount;
    private TextView facebookAccount;
    private TextView twitterAccount;
    private TextView kakaoAccount;
    private TextView naverAccount;

    private TextView accountAddText;

    /**
     * Snapshot taken from Profile in onCreateView and again after a successful link; services may
     * be null, which setAccountsInfo treats as no linked accounts.
     */
    private JoypleUser user;
    private List<JoypleService> services;

    /**
     * Set by layoutEmailAccounts to the email service id, or to "" when that service is off;
     * passed on to the email setup screen.
     */
    private String emailValue;

    private GameInfoManager.Market market;
    /**
     * Service of the link in progress; written by callThirdPartyConnect and read by the failure
     * callback to expire that service and to choose how duplicates are handled.
     */
    private AuthType connectAuthType;

    /**
     * Overlay pair added to the activity's content by the failure callback and removed again only
     * by the cancel event.
     */
    private GalvanoDuplicationAccountAlertView galvanoDuplicationAccountAlertView;
    private RelativeLayout dimLayout;

    /**
     * True only after the Naver add button was the last thing tapped; onClick clears it on every
     * other tap and onResume reads it.
     */
    private boolean isNaverClick = false;

    /**
     * Fills the BaseFragment fields for type, layout and title, resolving the layout and string by
     * name through JR.
     */
    public GalvanoAccountManageFragment() {
        super();

        this.fragmentType = FragmentType.ACCOUNT_MANAGE_FRAGMENT;
        this.layoutId = JR.layout("galvano_account_manage");
        this.titleRes = JR.string("ui_setting_account_btn_title");
        this.joyple = Joyple.getInstance();
    }

    public static GalvanoAccountManageFragment newInstance() {
        GalvanoAccountManageFragment fragment = new GalvanoAccountManageFragment();
        return fragment;
    }

    /**
     * Passes every session state change to onConnect, then logs the state name.
     */
    private JoypleSession.JoypleStatusCallback authorizationCallback = new JoypleSession.JoypleStatusCallback() {
        @Override
        public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
            onConnect(state, exception);
            Logger.d(TAG + "authorizationCallback, callback() , state:%s", state.name());
        }
    };

    /**
     * Receives the outcome of a link started by callThirdPartyConnect; both paths re-enable the
     * Google and Facebook buttons that method disabled.
     */
    private final AuthClient.ThirdConnectServiceCallback thirdConnectServiceCallback = new AuthClient.ThirdConnectServiceCallback() {
        @Override
        public void failed(int errorCode, String errorMessage) {
            addGoogleBtn.setClickable(true);
            addFacebookBtn.setClickable(true);
            hideProgress();
            // Calls do3rdPartyExpires for the login type saved by callThirdPartyConnect before any
            // dialog is shown.
            AuthClient.do3rdPartyExpires(connectAuthType.getLoginType());
            // -121 / -122: the account is already connected to another user
            if (errorCode == -121 || errorCode == -122) {
                // The choice overlay appears only when the use_duplicate_account_change flag is
                // true and the attempt was Facebook; any other service, or the flag off, gets the
                // plain already-connected dialog.
                if(Joyple.getContext().getResources().getBoolean(JR.bool("use_duplicate_account_change"))) {
                    if(connectAuthType.equals(AuthType.FACEBOOK)) {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        // Full-screen dim layer at 0.65 alpha; its empty click listener consumes
                        // taps so the screen beneath cannot be pressed, and it is added before the
                        // alert so the alert sits above it.
                        dimLayout = new RelativeLayout(getActivity());
                        dimLayout.setBackgroundResource(JR.color("Black"));
                        dimLayout.setAlpha(0.65f);
                        dimLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {}
                        });
                        getActivity().addContentView(dimLayout, params);
                        galvanoDuplicationAccountAlertView = new GalvanoDuplicationAccountAlertView(getActivity());
                        getActivity().addContentView(galvanoDuplicationAccountAlertView, params);
                        galvanoDuplicationAccountAlertView.setOnGalvanoViewEvent(new GalvanoViewEventListener() {
                            @Override
                            public void onReceiveEvent(GalvanoViewEvent event) {
                                if(event.equals(GalvanoViewEvent.DUPLICATION_ACCOUNT_SELECT)) {
                                    // Looks up the account that already holds the current Facebook
                                    // token; Facebook needs no SDK uid, id or password.
                                    getAlreadyConnectedAccount(AuthType.FACEBOOK.getLoginType(), AuthClientFacebook.facebookToken, null, null, null);
                                } else if(event.equals(GalvanoViewEvent.DUPLICATION_ACCOUNT_CANCEL)) {
                                    ((ViewManager)dimLayout.getParent()).removeView(dimLayout);
                                    ((ViewManager)galvanoDuplicationAccountAlertView.getParent()).removeView(galvanoDuplicationAccountAlertView);
                                }
                            }
                        });
                    } else {
                        new AsyncErrorDialog(getActivity(), JR.string("errorui_account_connected_label_title")).show();
                    }
                } else {
                    new AsyncErrorDialog(getActivity(), JR.string("errorui_account_connected_label_title")).show();
                }
            } else {
                // Any other error code gets the generic server status dialog.
                new AsyncErrorDialog(getActivity(), JR.string("joyple_alert_server_status")).show();
            }
        }

        @Override
        public void success(JSONObject userinfo) {
            addGoogleBtn.setClickable(true);
            addFacebookBtn.setClickable(true);
            // The progress indicator is not hidden here; getProfile's callbacks hide it once the
            // new service list arrives.
            getProfile();
        }
    };

    /**
     * Parameters depend on the login type: JOYPLE sends uid and pw, TWITTER sends sns_key plus the
     * token, FACEBOOK and GOOGLE send only the token (null becomes ""), and other types send
     * login_type alone. The type is also stored in Joyple.mergeAccountType for later readers.
     */
    private void getAlreadyConnectedAccount(int mergeAccountType, String snsToken, String sdkUid, String id, String pw) {
        Joyple.mergeAccountType = mergeAccountType;
        JoypleAppRequest request = new JoypleAppRequest(GalvanoAccounts.VERIFY_ACCOUNT_SEARCH_URI);
        request.addParameter("login_type", mergeAccountType);
        if(mergeAccountType == AuthType.JOYPLE.getLoginType()) {
            request.addParameter("uid", id);
            request.addParameter("pw", pw);
        }
        if(mergeAccountType == AuthType.TWITTER.getLoginType()) {
            request.addParameter("sns_key", sdkUid);
        }
        if (mergeAccountType == AuthType.TWITTER.getLoginType() || mergeAccountType == AuthType.FACEBOOK.getLoginType() || mergeAccountType == AuthType.GOOGLE.getLoginType()) {
            request.addParameter("sns_access_token", snsToken == null ? "" : snsToken);
        }

        // Both outcomes close the activity with JOYPLE_DUPLICATION_ACCOUNT, so the caller tells
        // them apart by the status extra: 1 with userkey and account_id, 0 with errorCode and
        // errorType.
        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject result, Response header) throws JSONException {
                Logger.i(TAG + ", facebook verifyAccountSearch onComplete called");
                // optString yields "" when a key is missing; the user key is also kept in
                // Joyple.verified_userkey.
                String verifiedUserKey = Joyple.verified_userkey = result.optString("userkey");
                String accountId = result.optString("account_id");

                Intent intent = new Intent();
                intent.putExtra("status", 1);
                intent.putExtra("userkey", verifiedUserKey);
                intent.putExtra("account_id", accountId);
                getActivity().setResult(JoypleActivityHelper.JOYPLE_DUPLICATION_ACCOUNT, intent);
                getActivity().finish();
            }

            @Override
            public void onError(Response errorResponse) {
                int errorCode = errorResponse.getAPIError().getErrorCode();
                String errorType = errorResponse.getAPIError().getErrorType();
                Logger.i(TAG + ", getAlreadyConnectedAccount onError, errorCode:%d, errorType:%s", errorCode, errorType);

                Intent intent = new Intent();
                intent.putExtra("status", 0);
                intent.putExtra("errorCode", errorCode);
                intent.putExtra("errorType", errorType);
                getActivity().setResult(JoypleActivityHelper.JOYPLE_DUPLICATION_ACCOUNT, intent);
                getActivity().finish();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores the email button that onClick disabled before leaving for enrollment, and the
        // Google and Facebook buttons in case no connect callback re-enabled them.
        addEmailBtn.setClickable(true);
        addGoogleBtn.setClickable(true);
        addFacebookBtn.setClickable(true);
        // After coming back from a Naver attempt, hides the progress shown by
        // callThirdPartyConnect when AuthClientNaver.isNaverConnect is false; when it is true the
        // indicator is left for the connect callbacks to clear.
        if(Joyple.getInstance().getUseNaver() && isNaverClick) {
            Logger.d(TAG+" , onResume() isNaverConnect::::"+AuthClientNaver.isNaverConnect);
            if (AuthClientNaver.isNaverConnect == false) {
                hideProgress();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Must run before setAccountsInfo, which uses the view fields set here; rootView is the
        // BaseFragment field filled by super.onCreateView.
        this.initialLayout(rootView);

        hideProgress();

        // Reads the cached profile without a network call; fresh data comes only through
        // getProfile after a link.
        user = Profile.getLocalUser();
        services = Profile.getServices();
        setAccountsInfo();

        return rootView;
    }

    /**
     * Set in the constructor and read in initialLayout to hide add buttons for services the app
     * does not enable.
     */
    private Joyple joyple;

    /**
     * Places addConnectArea below topContentArea with a base_top_bottom_margin top gap, then picks
     * side padding and margins by orientation: base_left_right_margin in portrait,
     * land_left_right_margin in landscape, and none for any other orientation value.
     */
    private void initialLayout(View rootView) {
        int layoutMargin = 0;

        topContentArea = (RelativeLayout) rootView.findViewById(JR.id("account_manage_top_ly"));
        addConnectArea = (RelativeLayout) rootView.findViewById(JR.id("account_manage_connect_ly"));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        layoutMargin = (int)getResources().getDimension(JR.dimen("base_top_bottom_margin"));
        params.topMargin = layoutMargin;
        params.addRule(RelativeLayout.BELOW,topContentArea.getId());
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            topContentArea.setPadding((int)getResources().getDimension(JR.dimen("base_left_right_margin")),(int)getResources().getDimension(JR.dimen("base_top_bottom_margin")),(int)getResources().getDimension(JR.dimen("base_left_right_margin")),(int)getResources().getDimension(JR.dimen("base_top_bottom_margin")));
            layoutMargin = (int)getResources().getDimension(JR.dimen("base_left_right_margin"));
            params.rightMargin = layoutMargin;
            params.leftMargin = layoutMargin;
        } else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            topContentArea.setPadding((int)getResources().getDimension(JR.dimen("land_left_right_margin")),(int)getResources().getDimension(JR.dimen("base_top_bottom_margin")),(int)getResources().getDimension(JR.dimen("land_left_right_margin")),(int)getResources().getDimension(JR.dimen("base_top_bottom_margin")));
            layoutMargin = (int)getResources().getDimension(JR.dimen("land_left_right_margin"));
            params.rightMargin = layoutMargin;
            params.leftMargin = layoutMargin;
        }
        addConnectArea.setLayoutParams(params);

        addAccountExplainLayout = (RelativeLayout)rootView.findViewById(JR.id("account_manage_addexplain_ly"));

        connectedAccountLayout = (LinearLayout)rootView.findViewById(JR.id("account_manage_connected_ly"));
        connectedEmailLayout = (RelativeLayout)rootView.findViewById(JR.id("account_manage_connected_email_btn"));
        connectedGoogleLayout = (RelativeLayout)rootView.findViewById(JR.id("account_manage_connected_google_btn"));
        connectedFacebookLayout = (RelativeLayout)rootView.findViewById(JR.id("account_manage_connected_facebook_btn"));
        connectedTwitterLayout = (RelativeLayout)rootView.findViewById(JR.id("account_manage_connected_twitter_btn"));
        connectedKakaoLayout = (RelativeLayout)rootView.findViewById(JR.id("account_manage_connected_kakao_btn"));
        connectedNaverLayout = (RelativeLayout)rootView.findViewById(JR.id("account_manage_connected_naver_btn"));

        emailAccount = (TextView)rootView.findViewById(JR.id("account_manage_connected_email_value_tv"));
        googleAccount = (TextView)rootView.findViewById(JR.id("account_manage_connected_google_value_tv"));
        facebookAccount = (TextView)rootView.findViewById(JR.id("account_manage_connected_facebook_value_tv"));
        twitterAccount = (TextView)rootView.findViewById(JR.id("account_manage_connected_twitter_value_tv"));
        kakaoAccount = (TextView)rootView.findViewById(JR.id("account_manage_connected_kakao_value_tv"));
        naverAccount = (TextView)rootView.findViewById(JR.id("account_manage_connected_naver_value_tv"));
        accountAddText = (TextView)rootView.findViewById(JR.id("account_manage_connect_title_tv"));
        addGoogleBtn = (RelativeLayout)rootView.findViewById(JR.id("account_manage_connect_google_ly"));
        addFacebookBtn = (RelativeLayout)rootView.findViewById(JR.id("account_manage_connect_facebook_ly"));
        addTwitterBtn = (RelativeLayout)rootView.findViewById(JR.id("account_manage_connect_twitter_ly"));
        addKakaoBtn = (RelativeLayout)rootView.findViewById(JR.id("account_manage_connect_kakao_ly"));
        addNaverBtn = (RelativeLayout)rootView.findViewById(JR.id("account_manage_connect_naver_ly"));
        addEmailBtn = (RelativeLayout)rootView.findViewById(JR.id("account_manage_connect_email_ly"));

        if(!joyple.getUseFacebook()) {
            addFacebookBtn.setVisibility(View.GONE);
        }

        if(!joyple.getUseGooglePlus()) {
            addGoogleBtn.setVisibility(View.GONE);
        }

        if(!joyple.getUseNaver()) {
            addNaverBtn.setVisibility(View.GONE);
        }

        if(!joyple.getUseTwitter()) {
            addTwitterBtn.setVisibility(View.GONE);
        }
        if(!joyple.getUseKakao()) {
            addKakaoBtn.setVisibility(View.GONE);
        }

        // Of the connected rows only the email row gets a listener, which opens email setup; the
        // other connected rows are display only.
        connectedEmailLayout.setOnClickListener(this);
        addGoogleBtn.setOnClickListener(this);
        addFacebookBtn.setOnClickListener(this);
        addTwitterBtn.setOnClickListener(this);
        addKakaoBtn.setOnClickListener(this);
        addNaverBtn.setOnClickListener(this);
        addEmailBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Cleared on every tap so onResume's Naver check runs only when Naver was the last button
        // pressed.
        int callId = v.getId();
        isNaverClick = false;
        if(callId == connectedEmailLayout.getId()){
            // Data is "email|certified|origin", for example "<email
            // id>|true|GalvanoAccountManageFragment"; the receiving fragment splits on the pipe.
            fragmentAware.fragmentDataMove(this, new JoypleEmailSetupFragment(), emailValue + "|" + user.isEmailCert() + "|" + PRE_FRAGMENT_NAME);
        } else if (callId == addGoogleBtn.getId()) {
            callThirdPartyConnect(AuthType.GOOGLE);
        } else if (callId == addFacebookBtn.getId()) {
            callThirdPartyConnect(AuthType.FACEBOOK);
        } else if (callId == addTwitterBtn.getId()) {
            callThirdPartyConnect(AuthType.TWITTER);
        } else if (callId == addKakaoBtn.getId()) {
        } else if (callId == addNaverBtn.getId()) {
            isNaverClick = true;
            callThirdPartyConnect(AuthType.NAVER);
        } else if (callId == addEmailBtn.getId()){
            // Disabled so a second tap cannot push a second enroll fragment; onResume enables it
            // again.
            addEmailBtn.setClickable(false);
            fragmentAware.fragmentDataMove(this, new JoypleEmailEnrollFragment(), user.getBirthday());
        }
    }

    /**
     * With a null list the explanation layout replaces the connected list, and on the Google
     * market the top area is hidden and the add title shown. Otherwise each service updates its
     * own row, and the any-connected result decides the final layout. Example: [joyple off, google
     * on] shows the email add button and the Google row with its id, so isAnyConnected is true.
     */
    private void setAccountsInfo() {
        market = Galvano.getMarket();
        if (services == null) {
            addAccountExplainLayout.setVisibility(View.VISIBLE);
            connectedAccountLayout.setVisibility(View.GONE);

            if(market.equals(GameInfoManager.Market.GOOGLE)){
                topContentArea.setVisibility(View.GONE);
                accountAddText.setVisibility(View.VISIBLE);
            }
        } else {
            addAccountExplainLayout.setVisibility(View.GONE);
            connectedAccountLayout.setVisibility(View.VISIBLE);

            String serviceType;
            String serviceId;
            // serviceId is reset to "" on every pass and filled only for connected services, so a
            // disconnected service never passes a stale id from an earlier entry.
            int isConnected = SERVICE_OFF;
            boolean isAnyConnected = false;
            for (int i = 0; i < services.size(); i++) {
                serviceType = services.get(i).getServiceType();
                serviceId = "";
                isConnected = services.get(i).isConnected();
                if(isConnected == SERVICE_ON) {
                    isAnyConnected = true;
                    serviceId = services.get(i).getServiceId();
                }

                // Unknown types are skipped; when two entries share a row (e.g. facebook and
                // facebook_canvas), the later entry in the list decides what the row shows.
                if (SERVICE_TYPE_EMAIL.equals(serviceType)) {
                    layoutEmailAccounts(isConnected,serviceId);
                } else if (SERVICE_TYPE_GOOGLE.equals(serviceType)) {
                    layoutGoogleAccounts(isConnected,serviceId);
                } else if (SERVICE_TYPE_FACEBOOK.equals(serviceType)) {
                    layoutFacebookAccounts(isConnected,serviceId);
                } else if (SERVICE_TYPE_FACEBOOK_CANVAS.equals(serviceType)) {
                    layoutFacebookAccounts(isConnected,serviceId);
                } else if (SERVICE_TYPE_TWITTER.equals(serviceType)) {
                    layoutTwitterAccounts(isConnected,serviceId);
                } else if (SERVICE_TYPE_KAKAO.equals(serviceType)) {
                    layoutKakaoAccounts(isConnected,serviceId);
                } else if (SERVICE_TYPE_NAVER.equals(serviceType)) {
                    layoutNaverAccounts(isConnected,serviceId);
                }
            }

            // Google market: the top area shows only when something is linked, and the add title
            // always shows. Other markets: nothing linked falls back to the explanation layout, as
            // a null list does.
            if(market.equals(GameInfoManager.Market.GOOGLE)) {
                if (!isAnyConnected){
                    topContentArea.setVisibility(View.GONE);
                }else{
                    topContentArea.setVisibility(View.VISIBLE);
                }
                accountAddText.setVisibility(View.VISIBLE);
            } else {
                if (!isAnyConnected) {
                    addAccountExplainLayout.setVisibility(View.VISIBLE);
                    connectedAccountLayout.setVisibility(View.GONE);
                } else {
                    accountAddText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Each layout*Accounts method follows this pattern: 1 shows the connected row with its id and
     * hides the add button, 0 does the reverse. Only this one also stores the id, in emailValue.
     */
    private void layoutEmailAccounts(int isConnected, String serviceId) {
        emailValue = serviceId;
        if (isConnected == SERVICE_ON){
            connectedEmailLayout.setVisibility(View.VISIBLE);
            emailAccount.setText(serviceId);
            addEmailBtn.setVisibility(View.GONE);
        } else if (isConnected == SERVICE_OFF) {
            connectedEmailLayout.setVisibility(View.GONE);
            addEmailBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same pattern for Google; the add button shown here is the one callThirdPartyConnect disables
     * during a link.
     */
    private void layoutGoogleAccounts(int isConnected, String serviceId) {
        if (isConnected == SERVICE_ON){
            connectedGoogleLayout.setVisibility(View.VISIBLE);
            googleAccount.setText(serviceId);
            addGoogleBtn.setVisibility(View.GONE);
        } else if (isConnected == SERVICE_OFF) {
            connectedGoogleLayout.setVisibility(View.GONE);
            addGoogleBtn.setVisibility(View.VISIBLE);
        }
    }

    private void layoutFacebookAccounts(int isConnected, String serviceId) {
        if (isConnected == SERVICE_ON){
            connectedFacebookLayout.setVisibility(View.VISIBLE);
            facebookAccount.setText(serviceId);
            addFacebookBtn.setVisibility(View.GONE);
        } else if (isConnected == SERVICE_OFF) {
            connectedFacebookLayout.setVisibility(View.GONE);
            addFacebookBtn.setVisibility(View.VISIBLE);
        }
    }

    private void layoutTwitterAccounts(int isConnected, String serviceId) {
        if (isConnected == SERVICE_ON){
            connectedTwitterLayout.setVisibility(View.VISIBLE);
            twitterAccount.setText(serviceId);
            addTwitterBtn.setVisibility(View.GONE);
        } else if (isConnected == SERVICE_OFF) {
            connectedTwitterLayout.setVisibility(View.GONE);
            addTwitterBtn.setVisibility(View.VISIBLE);
        }
    }

    private void layoutKakaoAccounts(int isConnected, String serviceId) {
        if (isConnected == SERVICE_ON){
            connectedKakaoLayout.setVisibility(View.VISIBLE);
            kakaoAccount.setText(serviceId);
            addKakaoBtn.setVisibility(View.GONE);
        } else if (isConnected == SERVICE_OFF) {
            connectedKakaoLayout.setVisibility(View.GONE);
            addKakaoBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same pattern for Naver; a Naver link's result reaches this row only through getProfile after
     * a successful link.
     */
    private void layoutNaverAccounts(int isConnected, String serviceId) {
        if (isConnected == SERVICE_ON){
            connectedNaverLayout.setVisibility(View.VISIBLE);
            naverAccount.setText(serviceId);
            addNaverBtn.setVisibility(View.GONE);
        } else if (isConnected == SERVICE_OFF) {
            connectedNaverLayout.setVisibility(View.GONE);
            addNaverBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The connect callback must be registered before thirdPartyLogin starts, so the link result
     * reaches this fragment; the AuthClient instance is looked up per login type. Only the Google
     * and Facebook buttons are disabled while the attempt runs.
     */
    private void callThirdPartyConnect(AuthType connectAuthType){
        addGoogleBtn.setClickable(false);
        addFacebookBtn.setClickable(false);

        this.connectAuthType = connectAuthType;
        this.showProgress();

        AuthClient joypleAuthClient = AuthClient.getInstance(this.connectAuthType.getLoginType());
        joypleAuthClient.setConnectServiceCallback(thirdConnectServiceCallback);
        joypleAuthClient.thirdPartyLogin(activity, Joyple.AUTH_CONNECT_TYPE, authorizationCallback);
    }

    /**
     * ACCESS shows progress; OPEN re-enables buttons, hides progress and sets the success result
     * without finishing the activity; ACCESS_FAILED shows the error dialog; JOIN only hides
     * progress; any other state is only logged.
     */
    private void onConnect(JoypleSession.State state, JoypleException error) {
        if(state.equals(JoypleSession.State.ACCESS)) {
            this.showProgress();
        } else if(state.equals(JoypleSession.State.OPEN)){
            addGoogleBtn.setClickable(true);
            addFacebookBtn.setClickable(true);
            this.hideProgress();
            getActivity().setResult(JoypleActivityHelper.AUTHORIZATION_SUCCESS_CODE);
        } else if(state.equals(JoypleSession.State.ACCESS_FAILED)) {
            addGoogleBtn.setClickable(true);
            addFacebookBtn.setClickable(true);
            this.hideProgress();
            finishLoginActivityByLoginError(error);
        } else if(state.equals(JoypleSession.State.JOIN)) {
            this.hideProgress();
        }

        Logger.i(TAG + "onLogin STATE:%s", state);
    }

    /**
     * On success replaces user and services and redraws through setAccountsInfo; on failure only
     * hides progress and logs, leaving the previous list on screen.
     */
    private void getProfile(){

        Profile.requestProfileUserInfoServices(new JoypleEventReceiver() {
            @Override
            public void onSuccessEvent(JoypleEvent event, JSONObject response) {
                hideProgress();
                user = Profile.getLocalUser();
                services = Profile.getServices();
                setAccountsInfo();
            }

            @Override
            public void onFailedEvent(JoypleEvent event, int joyple_code, String message, int code) {
                hideProgress();
                Logger.d(TAG+"%s %d %s", event.name(), joyple_code, code);
            }

        });
    }

    /**
     * Shows the dialog chosen by the API error code and logs code and type; the activity is not
     * closed here.
     */
    private void finishLoginActivityByLoginError(JoypleException e){
        int errorCode = e.getAPIError().getErrorCode();
        String errorType = e.getAPIError().getErrorType();
        new AsyncErrorDialog(getActivity()).show(errorCode);
        Logger.e(e, TAG + "ACCESS_FAILED: errorCode:%d, errorType:%s", errorCode, errorType);
    }

    /**
     * Only the get-account permission request is forwarded, to the Google AuthClient; other
     * request codes reach just the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.d(TAG+"GalvanoAccountManager onRequestPermissionResult:::");
        switch(requestCode) {
            case JoypleGPGHelper.REQUEST_CODE_PERMISSION_GET_ACCOUNT:
                AuthClient.getInstance(AuthType.GOOGLE.getLoginType()).onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
                break;
        }
    }

}
