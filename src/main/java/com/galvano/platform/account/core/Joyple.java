/*
 * Joyple is one shared instance that runs the account side of the SDK. initialize stores an
 * application context, the client secret and a token listener. The login, loginByUI and
 * loginWithType entry points then do one of two things. If both tokens are in preferences, they
 * refresh the session. If not, they lead the user through agreement overlays, a quick-login
 * overlay or a login activity. Every authorize overload builds a parameter map holding login_type
 * and mcc and ends in the Map overload. That overload picks an AuthClient by login type, wraps the
 * callbacks and forwards session states to externalStatusCallback. That callback field and
 * authClient are the shared state that authorize, logout and withdraw depend on. The class also
 * encrypts the user key, device id and advertising id for the collection and account-merge
 * requests, fetching key material from Galvano first when CryptUtil has none.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewManager;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.galvano.android.utils.ApplicationUtils;
import com.galvano.android.utils.CodecUtils;
import com.galvano.android.utils.CryptUtil;
import com.galvano.android.utils.DeviceUtilsManager;
import com.galvano.android.utils.ObjectUtils;
import com.galvano.platform.GameInfoManager;
import com.galvano.platform.JR;
import com.galvano.platform.Galvano;
import com.galvano.platform.GalvanoConfig;
import com.galvano.platform.GalvanoEvent;
import com.galvano.platform.GalvanoEventReceiver;
import com.galvano.platform.GalvanoLogger;
import com.galvano.platform.LogLevel;
import com.galvano.platform.account.GalvanoAccounts;
import com.galvano.platform.account.JoypleAPI;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.api.ui.Application;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.internal.JoypleLogger;
import com.galvano.platform.account.internal.JoypleSharedPreferenceManager;
import com.galvano.platform.account.internal.Logger;
import com.galvano.platform.account.model.JoypleFriends;
import com.galvano.platform.account.model.JoypleProfile;
import com.galvano.platform.account.model.JoypleUser;
import com.galvano.platform.account.model.JoypleUsers;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.RequestAsyncTask;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.account.ui.common.GalvanoViewEventListener;
import com.galvano.platform.account.ui.common.GalvanoViewEventListener.GalvanoViewEvent;
import com.galvano.platform.account.ui.view.accounts.GalvanoAgreementView;
import com.galvano.platform.account.ui.view.accounts.GalvanoPrivacyAgreementView;
import com.galvano.platform.account.ui.view.accounts.GalvanoQuickLoginView;
import com.galvano.platform.push.GalvanoNotificationService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Joyple 클라이언트 SDK의 핵심 기능을 포함하고 있는 클래스이다.
 */
public class Joyple {

    /**
     * Application context kept for the process. It is set once by initializeStaticContext and
     * passed to the preference helpers and AuthClient.authorize. Before initialize runs,
     * getContext returns null.
     */
    private static volatile Context sContext;
    private final String TAG = "[Joyple]";


    /**
     * Parent activity for error dialogs, Play Games sign-in and service linking. The login entry
     * points, requestTokenRefresh and startJoypleSimpleLoginActivity overwrite it, so it holds the
     * last activity any of them received.
     */
    public Activity joypleActivity;
    /**
     * 커스텀 로그인 파라미터의 키값
     */
    private static final String LOGIN_TYPE_PARAM_KEY = "login_type";
    /**
     * 커스텀 로그인 파라미터의 키값
     */
    private static final String LOGIN_ID_PARAM_KEY = "uid";
    /**
     * 커스텀 로그인 파라미터의 키값
     */
    private static final String PW_PARAM_KEY = "pw";
    /**
     * 커스텀 로그인 파라미터의 키값
     */
    private static final String JOIN_EMAIL_PARAM_KEY = "email";
    /**
     * 커스텀 로그인 파라미터의 키값
     */
    private static final String MCC_PARAM_KEY = "mcc";
    /**
     * 커스텀 로그인 파라미터의 키값
     */
    private static final String JOIN_DEVICE_COLLECT_STATE = "device_collect_state";
    /**
     * 3rd party 로그인 파라미터의 키값
     */
    private static final String LOGIN_SNS_ACCESS_TOKEN = "sns_access_token";

    /**
     * Only the Twitter branch of the access-token authorize overload adds this key, with the
     * snsKey argument.
     */
    private static final String LOGIN_SNS_KEY = "sns_key";

    /**
     * Joyple 로그인 타입
     */
    public static final int AUTH_LOGIN_TYPE = 1;
    /**
     * 통합 계정 연동 타입
     */
    public static final int AUTH_CONNECT_TYPE = 2;


    /**
     * @deprecated
     */
    @Deprecated
    public static final String APP_LEFT_MENU = "leftMenu";


    /**
     * @deprecated
     */
    @Deprecated
    public static final String APP_MENU = "menu";

    /**
     * These encrypted values are built by collectAdvertisingId. That method nulls them at the
     * start of each call, and sendAdvertisingId sends nothing unless all three are non-empty.
     */
    private String enc_udid = null; //OAuth 용 encrypted UDID
    private String enc_userkey = null; //OAuth 용 encrypted UserKey
    /**
     * Raw advertising id copied from advertisingInfo by isUpdatedAdvertisingId. While it is empty,
     * collectAdvertisingId leaves enc_adid null and no collect request is sent.
     */
    private String adid = null;
    private String enc_adid = null;
    /**
     * Static and public. Nothing in this class assigns it, so another part of the SDK must set it
     * before requestMergeAccount can pass its emptiness check.
     */
    public static String verified_userkey = null; // verified_userkey 용

    /**
     * Visibility flags that hideJoypleStartView reads to decide which overlay views to detach.
     * Each is set when its overlay is added and cleared when that overlay is removed.
     */
    public static boolean isClickWrapVisible = false;
    public static boolean isPrivacyMoveVisible = false;
    public static boolean isQuickLoginVisible = false;
    /**
     * Public and assigned outside this class. While it is null, isUpdatedAdvertisingId changes
     * neither adid nor any preference.
     */
    public AdvertisingIdClient.Info advertisingInfo;
    /**
     * Joyple.showProfile() 함수의 Enum Type Key 값
     */
    public static final String JOYPLE_PROFILE_VIEW_TYPE_KEY = "VIEW_TYPE";

    /**
     * Delay in milliseconds that startJoypleSimpleLoginActivity passes to the delayed
     * runOnUiThread before launching the login activity.
     */
    private static final int UI_DELAYTIME = 500;

    /**
     * 계정 병합용 encrypted UserKey
     */
    private String enc_selecteduserkey = null;
    /**
     * Encrypted merge keys. checkUsableRequestMergeAccount writes them just before reporting
     * KEY_INFO_SUCCESS, and requestMergeAccount reads them when building its request.
     */
    private String enc_verifieduserkey = null;
    /**
     * 광고 추적 허용 여부 (허용 1, 제한 0)
     */
    private int advertisingTrackingEnabled;
    /**
     * Sent as login_type in the merge request. It is static and is not assigned in this class, so
     * its default 0 is sent unless other code sets it.
     */
    public static int mergeAccountType;


    /**
     * Copy of isLimitAdTrackingEnabled. advertisingTrackingEnabled is derived from it as 0 when
     * tracking is limited and 1 otherwise.
     */
    private boolean isLimitAdvertisingTrackingEnabled;
    /**
     * Dimmed backdrop shared by the agreement and privacy overlays. Each show creates a new one
     * and replaces this reference, so only the latest backdrop can be detached through it.
     */
    private RelativeLayout dimLayout;
    /**
     * Static copy of the newest quick-login view, set by setQuickLoginView and returned by
     * getQuickLoginView.
     */
    private static GalvanoQuickLoginView mGalvanoQuickLoginView;
    private GalvanoAgreementView galvanoAgreementView;
    GalvanoPrivacyAgreementView galvanoPrivacyAgreementView;
    private GalvanoQuickLoginView galvanoQuickLoginView;


    /**
     * Dialog created by showProgress. Each call replaces the reference, so hideProgress can
     * dismiss only the most recent dialog.
     */
    public ProgressDialog mProgressDialog;

    /**
     * Client chosen by the latest Map authorize call. logout and withdraw return without action
     * while it is empty, and use it to disconnect or withdraw.
     */
    private AuthClient authClient;
    /**
     * Application callback for session states. join and the login entry points set it. The Map
     * authorize overload, logout(callback) and withdraw throw while it is null.
     */
    private JoypleSession.JoypleStatusCallback externalStatusCallback;
    /**
     * The parameter map of the last JOYPLE or NEST login that reached OPEN. startJoypleNoGUI
     * replays it for those two types.
     */
    private Map<String, Object> loginAccount;

    /**
     * requestTokenRefresh sets this to true. The login entry points set it to false when no tokens
     * are stored.
     */
    private boolean isAutoLogin;

    /**
     * While true, requestTokenRefresh neither restores the session nor requests a refresh. It is
     * changed only through setWelcomeUIStatus.
     */
    private boolean isWelcomeUI = false;

    // 제3자 로그인 재요청 중단하기
    private boolean is3rdPartyPause = false;

    /**
     * When true and no tokens are stored, login and loginByUI show nothing and return. The plain
     * initialize resets it, so initialize(Context, boolean) assigns it after that call.
     */
    private boolean isNOGUI = false;

    /**
     * Provider switches read from boolean resources by setUse3rdPartyLogin during initialize, and
     * exposed through the getUse getters.
     */
    private boolean useFacebook = false;
    private boolean useGooglePlus = false;
    private boolean useNaver = false;
    private boolean useTwitter = false;
    private boolean useKakao = false;

    /**
     * Outcome of the last comparison in isUpdatedAdvertisingId. It persists between calls, so a
     * run with no advertising info or an empty id reports the previous outcome again.
     */
    private boolean isUpdatedAdvertisingInfo = false;

    /**
     * Joyple 모듈의 인스턴스를 반환한다.
     *
     * @return Joyple 모듈의 인스턴스
     */
    public static Joyple getInstance() {
        // The holder class is initialized on first access under the JVM's class-initialization
        // lock, so concurrent first callers all receive the same instance without explicit
        // locking.
        return JoypleHolder.instance;
    }

    /**
     * Its static field is created only when getInstance first touches this class, not when Joyple
     * itself loads.
     */
    private static final class JoypleHolder {
        public static final Joyple instance = new Joyple();
    }

    /**
     * Private, so getInstance is the only way to obtain the instance.
     */
    private Joyple() {
    }

    /**
     * Validates userKey and the static verified_userkey, ensures CryptUtil has a key and an
     * encrypt type, then encrypts both values into the enc_ fields. Three cases report
     * KEY_INFO_FAILED with -500: an empty input, a failed key fetch and an encryption exception.
     * Success is KEY_INFO_SUCCESS with a null result.
     */
    private void checkUsableRequestMergeAccount(final String userKey, final GalvanoEventReceiver receiver) {

        if (ObjectUtils.isEmpty(userKey) || ObjectUtils.isEmpty(verified_userkey)) {
            receiver.onFailedEvent(GalvanoEvent.KEY_INFO_FAILED, -500, null);
            return;
        }
        //encryptType, gkey가 없을경우
        if (ObjectUtils.isEmpty(CryptUtil.encryptType) || ObjectUtils.isEmpty(CryptUtil.gKey)) {

            // The key fetch runs asynchronously. Encryption happens in its success callback, after
            // the fetch has had the chance to fill CryptUtil.gKey and encryptType.
            Galvano.requestKeyInfo(Galvano.getClientSecret(), new GalvanoEventReceiver() {
                @Override
                public void onSuccessEvent(GalvanoEvent event, JSONObject resultObject) {
                    try {
                        enc_selecteduserkey = CryptUtil.aes_encrypt(userKey, CryptUtil.gKey, CryptUtil.encryptType);
                        enc_verifieduserkey = CryptUtil.aes_encrypt(verified_userkey, CryptUtil.gKey, CryptUtil.encryptType);
                        receiver.onSuccessEvent(GalvanoEvent.KEY_INFO_SUCCESS, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        receiver.onFailedEvent(GalvanoEvent.KEY_INFO_FAILED, -500, null);
                    }
                }

                @Override
                public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
                    receiver.onFailedEvent(GalvanoEvent.KEY_INFO_FAILED, -500, null);
                }
            });

        } else {

            // Key material is already present, so encryption runs synchronously and the receiver
            // is called before this method returns.
            try {
                enc_selecteduserkey = CryptUtil.aes_encrypt(userKey, CryptUtil.gKey, CryptUtil.encryptType);
                enc_verifieduserkey = CryptUtil.aes_encrypt(verified_userkey, CryptUtil.gKey, CryptUtil.encryptType);
                receiver.onSuccessEvent(GalvanoEvent.KEY_INFO_SUCCESS, null);
            } catch (Exception e) {
                e.printStackTrace();
                receiver.onFailedEvent(GalvanoEvent.KEY_INFO_FAILED, -500, null);
            }
        }
    }


    /**
     * When the Facebook client reports a session, its token goes straight to authorize. Otherwise
     * the provider login flow starts, reporting to externalStatusCallback.
     */
    private void doFacebookLogin(Activity activity) {
        AuthClient facebookClient = AuthClient.getInstance(AuthType.FACEBOOK.getLoginType());

        if (facebookClient.isLogin()) {
            String accessToken = facebookClient.getToken();
            // The type comes from getAuthType, the last stored login type, not from FACEBOOK
            // directly. The callback is null, so only the Map overload's wrapper reports states.
            // The token overload throws if this token is null and the stored type is one of the
            // four SNS types.
            authorize(getAuthType(), accessToken, null, null);
            Logger.i("%sAuthorization by facebook accessToken", TAG);
        } else {
            // call for facebook session is closed
            facebookClient.thirdPartyLogin(activity, AUTH_LOGIN_TYPE, externalStatusCallback);
            Logger.i("%sFacebook session has been expires. Call AuthClientFacebook.getInstance().facebookLogin()", TAG);
        }
    }

    /**
     * When the Google client reports a session, getToken is called and a log line written, and no
     * authorize call follows. Otherwise the Google login flow starts with externalStatusCallback.
     */
    private void doGoogleLogin(Activity activity) {
        AuthClient googleClient = AuthClient.getInstance(AuthType.GOOGLE.getLoginType());

        if (googleClient.isLogin()) {
            googleClient.getToken();
            Logger.i("%sAuthorization by google accessToken", TAG);
        } else {
            // call for google session is closed
            googleClient.thirdPartyLogin(activity, AUTH_LOGIN_TYPE, externalStatusCallback);
            Logger.i("%sgoogle session has been expires. Call AuthClientGoogle.getInstance().googleLogin()", TAG);
        }
    }

    /**
     * Same shape as doFacebookLogin for the Naver client: an existing token goes to authorize with
     * the stored login type, otherwise the Naver flow starts.
     */
    private void doNaverLogin(Activity activity) {
        AuthClient naverClient = AuthClient.getInstance(AuthType.NAVER.getLoginType());

        if (naverClient.isLogin()) {
            String accessToken = naverClient.getToken();
            authorize(getAuthType(), accessToken, null, null);
            Logger.i("%sAuthorization by naver accessToken", TAG);
        } else {
            // call for naver session is closed
            naverClient.thirdPartyLogin(activity, AUTH_LOGIN_TYPE, externalStatusCallback);
            Logger.i("%snaver session has been expires. Call AuthClientNaver.getInstance().naverLogin()", TAG);
        }
    }

    /**
     * Same shape as doGoogleLogin for Twitter: with a session only the token is read and logged,
     * otherwise the Twitter flow starts.
     */
    private void doTwitterLogin(Activity activity) {
        AuthClient twitterClient = AuthClient.getInstance(AuthType.TWITTER.getLoginType());
        if (twitterClient.isLogin()) {
            twitterClient.getToken();
            Logger.i("%sAuthorization by twitter accessToken", TAG);
        } else {
            // call for twitter session is closed
            twitterClient.thirdPartyLogin(activity, AUTH_LOGIN_TYPE, externalStatusCallback);
            Logger.i("%stwitter session has been expires. Call AuthClientTwitter.getInstance().twitterLogin()", TAG);
        }
    }

    /**
     * Static, so helper classes can reach the application context without the instance. It is null
     * until initialize has run.
     */
    public static Context getContext() {
        return sContext;

    }

    /**
     * Joyple 클라이언트 액세스 토큰에 접근한다.
     *
     * @return Joyple 클라이언트 액세스 토큰 문자열
     */
    public String getAccessToken() {
        // The token getters and setters below delegate to the TokenManager singleton, which holds
        // the in-memory token state.
        return TokenManager.getInstance().getAccessToken();
    }

    /**
     * Joyple 클라이언트 리프레시 토큰을 반환한다.
     *
     * @return Joyple 클라이언트 리프레시 토큰
     */
    public String getRefreshToken() {
        return TokenManager.getInstance().getRefreshToken();
    }

    /**
     * Joyple 클라이언트 토큰이 존재하는지 접근한다.
     *
     * @return 토큰이 존재하면 true, 존재하지 않으면 false
     */
    public boolean hasToken() {
        return TokenManager.getInstance().hasToken();
    }

    /**
     * Reads the persisted tokens, not TokenManager. It is true only when both the access and
     * refresh tokens are non-empty. The login entry points use this to choose between refreshing
     * and showing login UI.
     */
    public boolean hasPreferencesToken() {

        if (ObjectUtils.isEmpty(JoypleSharedPreferenceManager.getAccessToken(sContext))
                || ObjectUtils.isEmpty(JoypleSharedPreferenceManager.getRefreshToken(sContext))) {
            return false;
        }

        return true;
    }

    /**
     * Joyple 클라이언트에 설정된 게임 언어를 반환한다.
     */
    public String getGameLanguage() {
        // Uses getContext, so before initialize the preference manager receives a null context.
        return JoypleSharedPreferenceManager.getGameLanguageStatus(getContext());
    }

    /**
     * Joyple 클라이언트 푸시토큰을 설정한다.
     *
     * @param pushToken Joyple 클라이언트 푸시 토큰
     */
    public void setPushToken(final String pushToken) {
        TokenManager.getInstance().setPushToken(pushToken);
    }


    /**
     * Joyple 클라이언트 푸시토큰을 가져온다.
     */
    public String getPushToken() {
        return TokenManager.getInstance().getPushToken();
    }

    /**
     * Joyple 로컬 로그인을 설정한다.
     */
    public void setAlreadyLogin(boolean isAlreadyLogin) {
        // Also set to true by the Map authorize wrapper whenever a session reaches OPEN.
        JoypleSharedPreferenceManager.setAlreadyLoginStatus(getContext(), isAlreadyLogin);
    }

    /**
     * Joyple 로컬 로그인 여부를 체크한다.
     */
    public boolean isAlreadyLogin() {

        return JoypleSharedPreferenceManager.getAlreadyLoginStatus(getContext());
    }

    /**
     * Joyple 로컬 약관 동의 여부를 설정한다.
     */
    public void setAllowedEULA(boolean status) {
        // Writes the privacy-move flag with the same value. setAllowedEULA(false) therefore clears
        // both, which makes showClickWrap open the agreement view again for Korean users.
        JoypleSharedPreferenceManager.setAgreementStatus(getContext(), status);
        setAllowedPrivacyMove(status);
    }

    /**
     * Joyple 약관 동의 상태를 얻어온다.
     */
    public boolean isAllowedEULA() {

        // The preference is read twice: once for the debug line and once for the value returned.
        Log.d(TAG, "Joyple "+" isAllowedEULA:::::" + JoypleSharedPreferenceManager.getAgreementStatus(getContext()));

        return JoypleSharedPreferenceManager.getAgreementStatus(getContext());

    }

    /**
     * Joyple 클라이언트의 게임 언어를 설정한다.
     */
    public void setGameLanguage(GameLanguageType language) {
        // Stores whatever GameLanguageType.valueOf returns for the given language, not the enum
        // object itself.
        JoypleSharedPreferenceManager.setGameLanguageStatus(getContext(), GameLanguageType.valueOf(language));
    }

    /**
     * Joyple 개인정보 이전제공 동의 상태를 변경한다.
     */
    public void setAllowedPrivacyMove(boolean status) {
        JoypleSharedPreferenceManager.setAgreementPrivacyMove(getContext(), status);
    }

    /**
     * Joyple 클라이언트 개인정보 이전제공동의가 있는지 접근한다.
     */
    public boolean isAllowedPrivacyMove() {
        // Like isAllowedEULA, it reads the preference once for the log and once for the result.
        Log.d(TAG, "Joyple "+" isAllowedPrivacyMove:::::" + JoypleSharedPreferenceManager.getAgreementPrivacyMove(getContext()));
        return JoypleSharedPreferenceManager.getAgreementPrivacyMove(getContext());
    }

    /**
     * Google Advertising ID 와 광고 추적 허용 여부가 변경되었는지 확인하여 리스너로 결과를 전달한다.
     */
    public void isUpdatedAdvertisingId(final GalvanoAsyncResultListener listener) {
        // Runs the advertising-info task. On success it compares the SHA-256 hash of the current
        // id with the hash stored in preferences. It reports UPDATED_ADVERTISING_INFO_YES in three
        // cases: no hash was stored, the hash changed, or only the tracking state changed.
        // Otherwise it reports NO. Other task events never reach the listener.
        Log.d(TAG, "isUpdatedAdvertisingId start");
        GoogleAdvertisingInfoAsyncTask task = new GoogleAdvertisingInfoAsyncTask(Joyple.getContext());
        task.setGalvanoAsyncResultListener(new GalvanoAsyncResultListener() {
            @Override
            public void onReceiveEvent(GalvanoAsyncResultEvent event) {
                // Only RESULT_SUCCEEE is handled, so a failed lookup leaves the listener waiting
                // without any call.
                if (event.equals(GalvanoAsyncResultEvent.RESULT_SUCCEEE)) {
                    //adid 정보 업데이트
                    if (advertisingInfo != null) {
                        adid = advertisingInfo.getId();
                        isLimitAdvertisingTrackingEnabled = advertisingInfo.isLimitAdTrackingEnabled();
                        // Converts the limit flag to the int that is both stored and sent as
                        // adid_state. Example: limit true gives 0, limit false gives 1.
                        advertisingTrackingEnabled = isLimitAdvertisingTrackingEnabled ? 0 : 1;

                        Log.d(TAG, "isUpdatedAdvertisingId adid:::" + adid);
                        Log.d(TAG, "isUpdatedAdvertisingId  isLimitAdTrackingEnabled:::" + isLimitAdvertisingTrackingEnabled);
                        String preference_adid = JoypleSharedPreferenceManager.getHashAdvertisingId(Joyple.getContext());
                        Log.d(TAG, "isUpdatedAdvertisingId  preference_adid:::" + preference_adid);
                        // An empty id skips every preference write and leaves
                        // isUpdatedAdvertisingInfo as it was.
                        if (!ObjectUtils.isEmpty(adid)) {

                            // Only the hash goes to preferences. The raw id stays in the adid
                            // field for collectAdvertisingId to encrypt.
                            String hash_adid = CodecUtils.sha256hash(adid);
                            Log.d(TAG, "isUpdatedAdvertisingId  hashAdid:::" + hash_adid);

                            if(!ObjectUtils.isEmpty(hash_adid)) {
                                // First run with no stored hash: the hash and tracking state are
                                // stored and the result counts as updated.
                                if (ObjectUtils.isEmpty(preference_adid)) {
                                    JoypleSharedPreferenceManager.setHashAdvertisingId(getContext(), hash_adid);//preference_adid 등록
                                    JoypleSharedPreferenceManager.setCollectAdvertisingIdState(getContext(), advertisingTrackingEnabled);//advertisingTrackingEnabled 등록 하고 넘기기
                                    isUpdatedAdvertisingInfo = true;
                                } else if (!preference_adid.equals(hash_adid)) {
                                    // A different hash, for example after the user resets the
                                    // advertising id, overwrites both preferences and counts as
                                    // updated.
                                    JoypleSharedPreferenceManager.setHashAdvertisingId(getContext(), hash_adid); //preference_adid를 새로운 adid 로 업데이트
                                    JoypleSharedPreferenceManager.setCollectAdvertisingIdState(getContext(), advertisingTrackingEnabled);//advertisingTrackingEnabled 등록 하고 넘기기
                                    isUpdatedAdvertisingInfo = true;
                                } else {
                                    //매직 프리퍼런스에 있는 advertisingTrackingEnabled 과 새로 갱신된 advertisingTrackingEnabled 비교 후
                                    // 다르게 되면 변경된 advertisingTrackingEnabled  업데이트
                                    int preferenceAdvertisingTrackingEnabled = JoypleSharedPreferenceManager.getCollectAdvertisingIdState(getContext());
                                    Log.d(TAG, "isUpdatedAdvertisingId  advertisingTrackingEnabled:::" + advertisingTrackingEnabled );
                                    Log.d(TAG, "isUpdatedAdvertisingId  preferenceAdvertisingTrackingEnabled:::" + preferenceAdvertisingTrackingEnabled);
                                    // Same hash, so only the tracking state decides. Example:
                                    // stored 1 and the user has now limited tracking, giving 0, so
                                    // 0 is stored and YES reported. Equal values report NO.
                                    if (advertisingTrackingEnabled != preferenceAdvertisingTrackingEnabled) {
                                        JoypleSharedPreferenceManager.setCollectAdvertisingIdState(getContext(), advertisingTrackingEnabled);//advertisingTrackingEnabled 등록 하고 넘기기
                                        isUpdatedAdvertisingInfo = true;
                                    } else {
                                        isUpdatedAdvertisingInfo = false;
                                    }
                                }
                            }
                        }
                    }

                    // The field, not a local, decides the event, so a run that skipped the checks
                    // above repeats the last answer.
                    if (isUpdatedAdvertisingInfo) {
                        listener.onReceiveEvent(GalvanoAsyncResultEvent.UPDATED_ADVERTISING_INFO_YES);
                    } else {
                        listener.onReceiveEvent(GalvanoAsyncResultEvent.UPDATED_ADVERTISING_INFO_NO);
                    }
                }
            }
        });
        // The task runs asynchronously. This method returns before the listener is called.
        task.execute();
    }

    /**
     * Joyple 계정으로 가입한다.
     *
     * @param email 가입할 유저의 이메일 계정
     * @param pwd   유저가 사용할 비밀번호
     */
    public void join(Activity activity, JoypleSession.JoypleStatusCallback externalStatusCallback, String email, String pwd) {
        // join stores the callback itself, so it satisfies the Map authorize null check even when
        // no login call came first.
        this.externalStatusCallback = externalStatusCallback;

        Map<String, Object> loginMap = new HashMap<String, Object>();

        // A JOIN map carries the email, password and mcc, with device_collect_state fixed at 1.
        loginMap.put(LOGIN_TYPE_PARAM_KEY, AuthType.JOIN.getLoginType());
        loginMap.put(MCC_PARAM_KEY, DeviceUtilsManager.getInstance().getMcc());
        loginMap.put(JOIN_EMAIL_PARAM_KEY, email);
        loginMap.put(PW_PARAM_KEY, pwd);
        loginMap.put(JOIN_DEVICE_COLLECT_STATE, 1);

        // 가입 시점에 약관 동의 상태를 저장한다.
        JoypleSharedPreferenceManager.setAgreementStatus(getContext(), true);

        // This inner callback acts only on failures, re-reporting them as ACCESS_FAILED.
        // Successful states reach the app through the Map overload's wrapper, which also forwards
        // failures for login types that notify externally. The app can therefore see a failure
        // twice.
        this.authorize(loginMap, new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {

                // The original failure state is replaced with ACCESS_FAILED, but the exception is
                // passed through unchanged.
                if (exception != null) {
                    Joyple.this.externalStatusCallback.callback(session, JoypleSession.State.ACCESS_FAILED, exception);
                }

            }
        });

    }

    /**
     * Joyple 클라이언트/서버간의 토큰/유저키 값을 교환한다.
     *
     * @param type AuthType에 제안하는 구조 [deviceId 인증 : GUEST, refresh 토큰 인증 : REFRESH_TOKEN, API 재호출 : RETRY_API]
     */
    public void authorize(final AuthType type, final JoypleSession.JoypleStatusCallback authorizationCallback) {

        // Any type other than the three status types throws at once, before a map is built or any
        // request starts.
        if (type != AuthType.GUEST && type != AuthType.REFRESH_TOKEN && type != AuthType.RETRY_API) {
            throw new JoypleRuntimeException("authorize with AuthType must be status type: GUEST/REFRESH_TOKEN/RETRY_API");
        }

        Map<String, Object> loginMap = new HashMap<String, Object>();
        // For these three types only login_type and mcc go into the map.
        loginMap.put(LOGIN_TYPE_PARAM_KEY, type.getLoginType());

        loginMap.put(MCC_PARAM_KEY, DeviceUtilsManager.getInstance().getMcc());

        this.authorize(loginMap, authorizationCallback);
    }

    /**
     * Joyple 클라이언트/서버간의 토큰/유저키 값을 교환한다.
     *
     * @param type   AuthType (GOOGLE_PLAY 만 허용)
     * @param userID 유저가 정의한 userID 값
     */
    public void authorize(final AuthType type, String userID, final JoypleSession.JoypleStatusCallback authorizationCallback) {

        // Only GOOGLE_PLAY is accepted. The userID is sent under the uid key alongside login_type
        // and mcc.
        if (type != AuthType.GOOGLE_PLAY) {
            throw new JoypleRuntimeException("authorize with AuthType must be status type: GOOGLE_PLAY");
        }

        Map<String, Object> loginMap = new HashMap<String, Object>();

        // A null userID is stored as is; no check is made here.
        loginMap.put(LOGIN_ID_PARAM_KEY, userID);

        loginMap.put(LOGIN_TYPE_PARAM_KEY, type.getLoginType());

        loginMap.put(MCC_PARAM_KEY, DeviceUtilsManager.getInstance().getMcc());

        this.authorize(loginMap, authorizationCallback);
    }

    /**
     * Joyple 클라이언트/서버간의 토큰/유저키 값을 교환한다.
     *
     * @param type         AuthType에 제안하는 구조 [페이스북 : FACEBOOK, 구글플러스 : GOOGLE, 네이버 : NAVER, 트위터 : TWITTER]
     * @param access_token 제3자 로그인의 AccessToken
     * @param snsKey       트위터 로그인 시 사용하는 키
     */
    void authorize(final AuthType type, final String access_token, final String snsKey, final JoypleSession.JoypleStatusCallback authorizationCallback) {

        // A null token throws only for the four SNS types. For any other type a null token passes
        // through and is put into the map.
        if (access_token == null) {
            if (type.equals(AuthType.FACEBOOK)) {
                throw new JoypleRuntimeException("Facebook accessToken is NULL.");
            }
            if (type.equals(AuthType.GOOGLE)) {
                throw new JoypleRuntimeException("Google accessToken is NULL.");
            }
            if (type.equals(AuthType.NAVER)) {
                throw new JoypleRuntimeException("Naver accessToken is NULL.");
            }
            if (type.equals(AuthType.TWITTER)) {
                throw new JoypleRuntimeException("Twitter accessToken is NULL.");
            }
        }

        Map<String, Object> loginMap = new HashMap<String, Object>();

        // A type outside the four gets no login_type entry. The Map overload then fails to parse
        // it and throws its login_type runtime exception.
        if (type.equals(AuthType.FACEBOOK)) {
            loginMap.put(LOGIN_TYPE_PARAM_KEY, AuthType.FACEBOOK.getLoginType());
        } else if (type.equals(AuthType.GOOGLE)) {
            loginMap.put(LOGIN_TYPE_PARAM_KEY, AuthType.GOOGLE.getLoginType());
        } else if (type.equals(AuthType.NAVER)) {
            loginMap.put(LOGIN_TYPE_PARAM_KEY, AuthType.NAVER.getLoginType());
        } else if (type.equals(AuthType.TWITTER)) {
            loginMap.put(LOGIN_TYPE_PARAM_KEY, AuthType.TWITTER.getLoginType());
            // Twitter is the only provider that also sends sns_key.
            loginMap.put(LOGIN_SNS_KEY, snsKey);
        }

        // Every provider's token goes under the same sns_access_token key.
        loginMap.put(LOGIN_SNS_ACCESS_TOKEN, access_token);
        loginMap.put(MCC_PARAM_KEY, DeviceUtilsManager.getInstance().getMcc());

        this.authorize(loginMap, authorizationCallback);
    }

    /**
     * Joyple 클라이언트/서버간의 토큰/유저키 값을 교환한다.
     *
     * @param loginMap Joyple 서버로 전송할 Map의 key,value 인자
     */
    public void authorize(final Map<String, Object> loginMap, final JoypleSession.JoypleStatusCallback authorizationCallback) {
        // Common end of every authorize path. It checks the shared callback, parses the login type
        // and wraps the callbacks in a status callback. It then installs that callback on the
        // AuthClient for the type and starts authorization with the TokenManager listener.
        Logger.d("Autho Authorization!!!");

        // Checked first, even when a separate authorizationCallback is supplied. Some call must
        // set externalStatusCallback beforehand: join, login, loginByUI or loginWithType.
        if (externalStatusCallback == null) {
            throw new JoypleRuntimeException("Joyple externalStatusCallback is NULL.");
        }

        // The listener installed by initialize. AuthClient receives it so that new tokens restore
        // the session through JoypleSession.
        final TokenManager.TokenListener tokenListener = TokenManager.getInstance().getTokenListener();

        int loginType = 0;
        try {
            // Accepts an Integer or a numeric String, since the value goes through toString before
            // parsing. Example: "3" and 3 both give 3. A missing key or null map raises
            // NullPointerException, and a non-numeric value raises NumberFormatException. Both
            // become JoypleRuntimeException.
            loginType = Integer.parseInt(loginMap.get(LOGIN_TYPE_PARAM_KEY).toString());
        } catch (Exception e) {
            throw new JoypleRuntimeException("login_type parameter is NULL.");
        }
        final int lType = loginType;


        JoypleSession.JoypleStatusCallback statusCallback = new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
                // The progress dialog is hidden only on the terminal states OPEN, CLOSED and
                // ACCESS_FAILED. States such as TOKEN_REISSUED leave it showing.
                if (state.equals(JoypleSession.State.OPEN) || state.equals(JoypleSession.State.CLOSED) || state.equals(JoypleSession.State.ACCESS_FAILED)) {
                    hideProgress();
                }

                if (state.equals(JoypleSession.State.OPEN)) {
                    // Persists the logged-in flag that isAlreadyLogin reads.
                    setAlreadyLogin(true);
                    // The account of an e-mail login is kept for loginWithType(JOYPLE or NEST).
                    if (lType == AuthType.JOYPLE.getLoginType() || lType == AuthType.NEST.getLoginType()) {
                        // Stores the caller's map object itself, not a copy, so later changes to
                        // it by the caller show through when it is replayed.
                        loginAccount = loginMap;
                    }
                }

                AuthType loginType = AuthType.valueOf(lType);

                // The caller's callback is skipped when it is the external callback itself, so
                // that object is not notified twice by this wrapper.
                if (authorizationCallback != null && authorizationCallback != externalStatusCallback) {
                    authorizationCallback.callback(session, state, exception);
                }

                if (exception != null) {
                    // Failures of any type except JOYPLE and GUEST also show an error dialog on
                    // joypleActivity, using the error code from the exception.
                    if (!loginType.equals(AuthType.JOYPLE) && !loginType.equals(AuthType.GUEST)) {

                        JoypleAPIError joypleAPIError = exception.getAPIError();
                        new AsyncErrorDialog(joypleActivity).show(joypleAPIError.getErrorCode());

                        // alert popup for invalid login state
                    }
                }

                // 세션이 열리면 구글플레이 게임 서비스에 로그인한다.
                // JoypleGPGHelper.JoypleGPGSignListener 참고
                if (exception == null || loginType.isNotifyExternal() || loginType.equals(AuthType.FACEBOOK)) {
                    // Runs when there is no exception, or the type notifies externally, or the
                    // type is FACEBOOK. Inside it, an OPEN session also signs in to Play Games
                    // when the helper has the games scope, except after a GOOGLE login. The
                    // sign-in result is only logged.
                    if (state.equals(JoypleSession.State.OPEN) && JoypleGPGHelper.getInstance().hasGamesScope() && !loginType.equals(AuthType.GOOGLE)) {

                        JoypleGPGHelper.getInstance().signIn(joypleActivity, new JoypleGPGHelper.JoypleGPGSignListener() {
                            @Override
                            public void onSignInResult(boolean isSignIn, JoypleException exception) {

                                if (isSignIn) {
                                    Logger.d("%sPGS SignIn - true!!!", TAG);
                                } else {
                                    Logger.d("%sPGS SignIn - false!!!", TAG);
                                }
                            }
                        });
                    }
                    // Every state that passes the condition above goes to the app, whether or not
                    // the Play Games sign-in was started.
                    externalStatusCallback.callback(session, state, exception);

                } else if (exception != null) {
                    // Failures of types that do not notify externally are only logged here. The
                    // caller's own callback, run above, is their only route to the app.
                    Logger.d("%s%s type is couldn't not notify to external statusCallback in error state.", TAG, loginType.name());
                    Logger.d("%sexception::::: %s %s", TAG, "" + exception.getAPIError().getErrorCode(), exception.getAPIError().getErrorType());
                }

            }
        };

        // Replaces the shared authClient on every call, so logout and withdraw act on whichever
        // client authorized last.
        authClient = AuthClient.getInstance(lType);
        authClient.setStatusCallback(statusCallback);
        // The application context, not an activity, is passed for the authorization request.
        authClient.authorize(sContext, loginMap, tokenListener);

        Logger.i("%sauthorize() = %s", TAG, AuthType.valueOf(loginType).toString());
    }

    /**
     * Joyple 클라이언트 프로필을 반환한다.
     *
     * @deprecated
     */
    @Deprecated
    public void getProfile(JoypleSession session, ObjectCallback<JoypleProfile> objectCallback) {
        // Asynchronous profile fetch. It sends a GET to the profile endpoint with a fixed scope
        // list and the device id, and delivers the parsed JoypleProfile to objectCallback.
        Request request = JoypleAPI.getAbstractRequest(Request.Method.GET, session, JoypleAPI.PROFILE_URI, objectCallback, JoypleProfile.class);
        request.appendParam("scope", "user_info,services,devices,games");
        request.appendParam("udid", DeviceUtilsManager.getInstance().getDeviceId());
        new RequestAsyncTask(request).execute();
    }

    /**
     * Joyple 클라이언트 프로필을 동기화 방식으로 반환한다.
     *
     * @deprecated
     */
    @Deprecated
    public JoypleProfile getProfileSync() throws JoypleException, IOException {
        // Synchronous variant using the active session. It runs the request on the calling thread
        // and casts the response body. Failures surface as JoypleException or IOException.
        JoypleSession session = JoypleSession.getActiveSession();
        Request request = JoypleAPI.getAbstractRequest(Request.Method.GET, session, JoypleAPI.PROFILE_URI, null, JoypleProfile.class);
        Response response = request.getResponse();
        return response.getJoypleObject().cast(JoypleProfile.class);
    }

    /**
     * Joyple 클라이언트 친구목록을 반환한다.
     *
     * @deprecated
     */
    @Deprecated
    public void getFriends(JoypleSession session, ObjectCallback<JoypleFriends> objectCallback) {
        // Asynchronous GET of the friends endpoint. The result reaches objectCallback as
        // JoypleFriends.
        Request request = JoypleAPI.getAbstractRequest(Request.Method.GET, session, JoypleAPI.FRIENDS_URI, objectCallback, JoypleFriends.class);
        new RequestAsyncTask(request).execute();
    }

    /**
     * Joyple 클라이언트 친구목록을 동기화 방식으로 반환한다.
     *
     * @deprecated
     */
    @Deprecated
    public JoypleFriends getFriendsSync() throws JoypleException, IOException {
        // Blocking counterpart of getFriends, using the active session on the calling thread.
        JoypleSession session = JoypleSession.getActiveSession();
        Request request = JoypleAPI.getAbstractRequest(Request.Method.GET, session, JoypleAPI.FRIENDS_URI, null, JoypleFriends.class);
        Response response = request.getResponse();
        return response.getJoypleObject().cast(JoypleFriends.class);
    }

    /**
     * Joyple 클라이언트 친구검색 목록을 반환한다.
     *
     * @deprecated
     */
    @Deprecated
    public void getSearchedUsers(JoypleSession session, String nickname, ObjectCallback<JoypleUsers> objectCallback) {
        // Asynchronous search by nickname. Results reach objectCallback as JoypleUsers.
        Request request = JoypleAPI.getAbstractRequest(Request.Method.GET, session, JoypleAPI.SEARCH_FRIENDS_URI, objectCallback, JoypleUsers.class);
        request.appendParam("nickname", nickname);
        new RequestAsyncTask(request).execute();
    }

    /**
     * Joyple 클라이언트 친구신청
     *
     * @deprecated
     */
    @Deprecated
    public void addFriends(JoypleSession session, int friendsUserKey, JoypleAppResponse appResponse) {

        // Posts f_userkey through JoypleAppRequest. The outcome goes to appResponse.
        JoypleAppRequest request = new JoypleAppRequest(JoypleAPI.ADD_FRIENDS_URI);
        request.addParameter("f_userkey", friendsUserKey);
        request.post(appResponse);
    }

    /**
     * Joyple 클라이언트 친구신청결과 업데이트
     *
     * @deprecated
     */
    @Deprecated
    public void updateFriendsStatus(JoypleSession session, int friendsUserKey, int friendsStatus, JoypleAppResponse appResponse) {

        // Posts the friend key and the new status code together. The reply goes to appResponse.
        JoypleAppRequest request = new JoypleAppRequest(JoypleAPI.UPDATE_FRIENDS_STATUS_URI);
        request.addParameter("f_userkey", friendsUserKey);
        request.addParameter("f_status", friendsStatus);
        request.post(appResponse);
    }

    /**
     * Joyple 인스턴스를 초기화한다.
     *
     * @param context activity 또는 application
     */
    public void initialize(Context context) {
        // Resets isNOGUI, then initializes with Galvano's client secret and the SERVICE server
        // info. The log level is copied last.
        isNOGUI = false;
        initialize(context, Galvano.getClientSecret(), GalvanoConfig.ServerInfo.SERVICE);
        JoypleLogger.setLogLevel(GalvanoLogger.getLogLevel());
    }

    /**
     * Must assign the flag after the plain initialize, because that call resets it to false.
     */
    public void initialize(Context context, boolean isNOGUI) {
        initialize(context);
        this.isNOGUI = isNOGUI;
    }


    public void initialize(Context context, String clientSecret, GalvanoConfig.ServerInfo info) {
        // The context is stored first, because showAgreements and the push check below read
        // preferences and package data through it.
        initializeStaticContext(context);

        // The secret goes into TokenManager and is read back. A null or empty secret throws before
        // the token listener or push service is set up.
        setClientSecret(clientSecret);

        if (ObjectUtils.isEmpty(getClientSecret())) {
            throw new JoypleRuntimeException("Joyple clientSecret is NULL.");
        }

        // Each time TokenManager reports tokens, the session is restored from them. The
        // synchronized method locks on this listener object, so concurrent reports run one at a
        // time.
        setTokenListener(new TokenManager.TokenListener() {

            @Override
            public synchronized void onToken(String accessToken, String refreshToken) {

                // 동기화로 토큰을 체크한다.
                JoypleSession.restoreSessionByTokenInfo(accessToken, refreshToken);
            }
        });

        // Reads the provider switches from the passed context's resources.
        setUse3rdPartyLogin(context);

        // Outside Korea, every initialize marks the EULA and privacy-move agreements as accepted.
        showAgreements();

        // The push service starts only when the manifest meta-data holds a sender id and the
        // receive permission is granted.
        if (isIncludeJoyplePush()) {
            GalvanoNotificationService galvanoNotificationService = GalvanoNotificationService.getInstance();
            galvanoNotificationService.init(context.getApplicationContext());
        }

        Logger.i("%sJoyple instance has been initialized, SERVER-INFO:%s, LogLevel:%s, hashkey:%s",
                TAG, GalvanoConfig.getServerInfo(), JoypleLogger.getLogLevel(), ApplicationUtils.getKeyHash(context));
    }


    private void initializeStaticContext(Context currentContext) {
        // Only the first non-null context is kept; later initialize calls with another context
        // change nothing. The application context is preferred, and the given context is used only
        // when it has none.
        if (currentContext != null && sContext == null) {
            Context applicationContext = currentContext.getApplicationContext();
            sContext = applicationContext == null ? currentContext : applicationContext;
        }
    }

    /**
     * Needs initialize to have set the context. Package lookup failure is rethrown as
     * RuntimeException. It returns true only when the sender id is non-empty and the receive
     * permission is held.
     */
    public static boolean isIncludeJoyplePush() {

        String googleSenderID = "";

        try {
            // GET_META_DATA is required, or metaData would not be populated.
            final ApplicationInfo app = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
            final Bundle bundle = app.metaData;

            if (bundle != null) {
                googleSenderID = bundle.getString("com.galvano.platform.push.gcm_id");
            }

        } catch (final PackageManager.NameNotFoundException ne) {

            throw new RuntimeException("Could not get package name: " + ne);
        }

        // Both conditions are required. A sender id without the permission, or the permission
        // without an id, gives false.
        if (DeviceUtilsManager.isValidPermission(getContext(), "com.google.android.c2dm.permission.RECEIVE") && !ObjectUtils.isEmpty(googleSenderID)) {

            Logger.d("Joyple [logout] isIncludeJoyplePush true "  +"gcmSenderId::::::::" +googleSenderID);

            return true;

        } else {

            Logger.d("Joyple [logout] isIncludeJoyplePush false "  +"gcmSenderId::::::::::" +googleSenderID);
            return false;
        }
    }

    /**
     * Overwritten by initialize with the secret passed to it.
     */
    public void setClientSecret(String clientSecret) {
        TokenManager.getInstance().setClientSecret(clientSecret);
    }

    public String getClientSecret() {
        return TokenManager.getInstance().getClientSecret();
    }

    /**
     * Joyple 클라이언트 액티비티로 이동한다.
     *
     * @param activity Joyple 액티비티를 이동할 부모 액티비티
     * @param bundle   이동할 액티비티에서 필요한 데이터를 Joyple activity용으로 변환하여 기술한다.
     * @deprecated
     */
    @Deprecated
    public void main(final Activity activity, final Bundle... bundle) {
        // Joyple session condition check
        JoypleSession session = JoypleSession.getActiveSession();
        // The active session must be open, or this throws before any UI work is posted.
        if (session.isOpened() == false) {
            throw new JoypleRuntimeException("Couldn't move to joyple main, session has been closed.");
        }

        // The launch runs on the main thread: inline if already there, posted otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    // The activity class is resolved by name at runtime. If it is absent, the
                    // exception is printed and nothing starts.
                    Intent intent = new Intent(activity, Class.forName("com.galvano.platform.account.ui.GalvanoMainNoFriendsActivity"));

                    // if bundle parameter is not null
                    if (bundle != null && bundle.length != 0) {
                        // Only the first bundle of the varargs is used; any others are ignored.
                        intent.putExtras(bundle[0]);
                    }

                    // The result comes back to the caller's onActivityResult with
                    // UI_MAIN_REQUEST_CODE.
                    activity.startActivityForResult(intent, JoypleActivityHelper.UI_MAIN_REQUEST_CODE);
                } catch (ClassNotFoundException ce) {
                    ce.printStackTrace();
                }
            }
        });
    }

    /**
     * Joyple 클라이언트 액티비티로 이동한다.
     *
     * @param activity    Joyple 액티비티를 이동할 부모 액티비티
     * @param profileType 프로파일 이동할 화면(TYPE)
     */
    public void showProfile(Activity activity, JoypleProfileViewType profileType) {
        // Writes the name of each of the six known view types under VIEW_TYPE. A null or unlisted
        // type leaves the bundle empty, and Application.main still runs.
        Bundle bundle = new Bundle();
        if (JoypleProfileViewType.JoypleProfileEULA.equals(profileType)) {
            bundle.putString(JOYPLE_PROFILE_VIEW_TYPE_KEY, JoypleProfileViewType.JoypleProfileEULA.name());
        } else if (JoypleProfileViewType.JoypleProfileManageAccount.equals(profileType)) {
            bundle.putString(JOYPLE_PROFILE_VIEW_TYPE_KEY, JoypleProfileViewType.JoypleProfileManageAccount.name());
        } else if (JoypleProfileViewType.JoypleProfileSettings.equals(profileType)) {
            bundle.putString(JOYPLE_PROFILE_VIEW_TYPE_KEY, JoypleProfileViewType.JoypleProfileSettings.name());
        } else if (JoypleProfileViewType.JoypleProfileSupportCenter.equals(profileType)) {
            bundle.putString(JOYPLE_PROFILE_VIEW_TYPE_KEY, JoypleProfileViewType.JoypleProfileSupportCenter.name());
        } else if (JoypleProfileViewType.JoypleProfileAdGames.equals(profileType)) {
            bundle.putString(JOYPLE_PROFILE_VIEW_TYPE_KEY, JoypleProfileViewType.JoypleProfileAdGames.name());
        } else if (JoypleProfileViewType.JoypleProfileUserInfo.equals(profileType)) {
            bundle.putString(JOYPLE_PROFILE_VIEW_TYPE_KEY, JoypleProfileViewType.JoypleProfileUserInfo.name());
        }

        Application.main(activity, bundle);
    }


    /**
     * Joyple 클라이언트 EULA 사용자 약관 액티비티로 이동한다.
     *
     * @param activity 사용자 약관 API를 수행할 부모 액티비티
     */
    public void showEULA(Activity activity) {
        // The same call showProfile makes for JoypleProfileEULA.
        Bundle bundle = new Bundle();
        bundle.putString(JOYPLE_PROFILE_VIEW_TYPE_KEY, JoypleProfileViewType.JoypleProfileEULA.name());

        Application.main(activity, bundle);
    }

    /**
     * Joyple 클라이언트 simple 로그인 액티비티로 이동한다.
     *
     * @param activity simple 로그인 액티비티를 이동할 부모 액티비티
     */
    private void startJoypleSimpleLoginActivity(final Activity activity) {
        // Recorded before the delayed post, so dialogs raised meanwhile use this activity.
        joypleActivity = activity;
        
        // Posted with the 500 ms delay even when already on the main thread. The activity result
        // arrives with UI_LOGIN_REQUEST_CODE.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    // The activity class is looked up by name. If it is missing, the exception is
                    // printed and no activity starts.
                    Intent intent = new Intent(activity, Class.forName("com.galvano.platform.account.ui.JoypleLoginActivity"));

                    activity.startActivityForResult(intent, JoypleActivityHelper.UI_LOGIN_REQUEST_CODE);

                    Logger.i("%sstartJoypleSimpleLoginActivity()", TAG);
                } catch (ClassNotFoundException ce) {
                    ce.printStackTrace();
                }
            }
        }, UI_DELAYTIME);
    }

    /**
     * 메인 스레드에서 전달받은 작업을 실행한다.
     *
     * @param transaction 메인 스레드에서 실행할 작업
     */
    private final void runOnUiThread(Runnable transaction) {

        // post message for runOnUiThread
        Looper mainLooper = Looper.getMainLooper();

        // On the main thread the work runs inline and has finished by the time this method
        // returns. From any other thread it is queued and runs later.
        if (mainLooper.getThread() == Thread.currentThread()) {
            transaction.run();
        } else {
            // A new Handler bound to the main looper is created for each post.
            Handler executor = new Handler(mainLooper);
            executor.post(transaction);
        }
    }

    /**
     * Unlike the single-argument variant, this one always posts, so the work never runs inline.
     */
    private final void runOnUiThread(Runnable transaction, int delay) {

        // post message for runOnUiThread
        Looper mainLooper = Looper.getMainLooper();
        Handler executor = new Handler(mainLooper);
        executor.postDelayed(transaction, delay);
    }

    private void setQuickLoginView(GalvanoQuickLoginView QuickLoginView) {
        // Static, so getQuickLoginView returns the newest view through any Joyple reference.
        Joyple.mGalvanoQuickLoginView = QuickLoginView;
    }

    /**
     * Returns null until a quick-login view has been shown.
     */
    public GalvanoQuickLoginView getQuickLoginView() {

        return mGalvanoQuickLoginView;
    }

    public void setHideQuickLoginView(GalvanoQuickLoginView QuickLoginView) {
        // Only hides the view. It stays attached, and isQuickLoginVisible is left unchanged, so
        // hideJoypleStartView will still detach it later.
        QuickLoginView.setVisibility(View.GONE);
    }

    /**
     * Joyple 로그인을 진행한다. 저장된 토큰이 있으면 토큰을 갱신하고, 없으면 약관 동의 및 퀵로그인 화면을 표시한다.
     *
     * @param activity               로그인 화면을 표시할 부모 액티비티
     * @param externalStatusCallback 외부에서 Joyple Session 상태를 전달받을 콜백
     */
    public void login(final Activity activity, final JoypleSession.JoypleStatusCallback externalStatusCallback) {
        // 외부에서 Joyple Session을 가져가기 위한 상태관리 메소드
        this.externalStatusCallback = externalStatusCallback;
        // Sets the activity and clears the third-party pause flag before choosing a branch.
        this.joypleActivity = activity;
        // Clearing the pause here means each new login call starts with third-party retries
        // enabled.
        this.set3rdPartyPause(false);

        // stored token condition
        if (hasPreferencesToken()) {

            // With stored tokens, the refresh runs directly only if both the push-marketing and
            // privacy-move agreements are stored. Nothing in this class sets the push-marketing
            // flag.
            if (JoypleSharedPreferenceManager.getAgreementPushMarketing(getContext()) && JoypleSharedPreferenceManager.getAgreementPrivacyMove(getContext())) {

                requestTokenRefresh(activity);

            } else {

                // Clears both agreement flags. Outside Korea, showClickWrap sets them back to true
                // and calls the listener at once, so the refresh follows with no view shown. In
                // Korea the agreement view appears first.
                setAllowedEULA(false);

                // Only SUCCESS_AGREEMENT leads to the refresh. Other view events are ignored, and
                // the app's callback is not called.
                showClickWrap(activity, new GalvanoViewEventListener() {
                    @Override
                    public void onReceiveEvent(GalvanoViewEvent result) {

                        if (result.equals(GalvanoViewEvent.SUCCESS_AGREEMENT)) {
                            requestTokenRefresh(activity);
                        }
                    }
                });
            }

        } else {

            // No stored tokens: this is a fresh login, not a refresh.
            isAutoLogin = false;

            // In no-GUI mode this returns without calling the callback, so the app must start a
            // login itself, for example through loginWithType.
            if (isNOGUI) return;

            // Without tokens, the stored agreements choose the path. With both agreements the
            // quick-login overlay shows directly. Otherwise the click-wrap overlay comes first,
            // and the quick-login overlay follows SUCCESS_AGREEMENT.
            if (isAllowedEULA()) {
                if (isAllowedPrivacyMove()) {
                    // 빠른 실행
                    showQuickLogin(activity, new GalvanoViewEventListener() {
                        @Override
                        public void onReceiveEvent(GalvanoViewEvent result) {

                            if (result.equals(GalvanoViewEvent.QUICK_LOGIN)) {
                                showProgress(activity);
                                if (Galvano.getMarket() == GameInfoManager.Market.GOOGLE_BETA) {
                                    loginWithType(activity, AuthType.GOOGLE, externalStatusCallback);
                                } else {
                                    loginWithType(activity, AuthType.GUEST, externalStatusCallback);
                                }

                            } else if (result.equals(GalvanoViewEvent.ACCOUNT_LOGIN)) {
                                startJoypleSimpleLoginActivity(activity);
                            }
                        }
                    });

                } else {
                    //2. privacy 동의
                    //3. 빠른실행
                    showClickWrap(activity, new GalvanoViewEventListener() {
                        @Override
                        public void onReceiveEvent(GalvanoViewEvent result) {

                            if (result.equals(GalvanoViewEvent.SUCCESS_AGREEMENT)) {

                                showQuickLogin(activity, new GalvanoViewEventListener() {
                                    @Override
                                    public void onReceiveEvent(GalvanoViewEvent result) {

                                        if (result.equals(GalvanoViewEvent.QUICK_LOGIN)) {
                                            showProgress(activity);

                                            if (Galvano.getMarket() == GameInfoManager.Market.GOOGLE_BETA) {
                                                loginWithType(activity, AuthType.GOOGLE, externalStatusCallback);
                                            } else {
                                                loginWithType(activity, AuthType.GUEST, externalStatusCallback);
                                            }
                                        } else if (result.equals(GalvanoViewEvent.ACCOUNT_LOGIN)) {

                                            startJoypleSimpleLoginActivity(activity);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            } else {

                //1. eula 동의
                //2. privacy 동의
                //3. 빠른실행
                showClickWrap(activity, new GalvanoViewEventListener() {
                    @Override
                    public void onReceiveEvent(GalvanoViewEvent result) {

                        if (result.equals(GalvanoViewEvent.SUCCESS_AGREEMENT)) {

                            // 빠른 실행
                            showQuickLogin(activity, new GalvanoViewEventListener() {
                                @Override
                                public void onReceiveEvent(GalvanoViewEvent result) {

                                    if (result.equals(GalvanoViewEvent.QUICK_LOGIN)) {
                                        showProgress(activity);

                                        if (Galvano.getMarket() == GameInfoManager.Market.GOOGLE_BETA) {
                                            loginWithType(activity, AuthType.GOOGLE, externalStatusCallback);
                                        } else {
                                            loginWithType(activity, AuthType.GUEST, externalStatusCallback);
                                        }

                                    } else if (result.equals(GalvanoViewEvent.ACCOUNT_LOGIN)) {
                                        startJoypleSimpleLoginActivity(activity);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Joyple 로그인 화면을 통해 로그인한다. 저장된 토큰이 있으면 토큰을 갱신한다.
     *
     * @param activity               로그인 화면을 표시할 부모 액티비티
     * @param externalStatusCallback 외부에서 Joyple Session 상태를 전달받을 콜백
     */
    public void loginByUI(final Activity activity, final JoypleSession.JoypleStatusCallback externalStatusCallback) {
        // Unlike login, this does not set joypleActivity or clear the third-party pause. In the
        // token branch, requestTokenRefresh sets the activity.
        this.externalStatusCallback = externalStatusCallback;

        // Same token and agreement gate as login, including the push-marketing condition.
        if (hasPreferencesToken()) {

            if (JoypleSharedPreferenceManager.getAgreementPushMarketing(getContext()) && JoypleSharedPreferenceManager.getAgreementPrivacyMove(getContext())) {
                requestTokenRefresh(activity);

            } else {

                setAllowedEULA(false);

                showClickWrap(activity, new GalvanoViewEventListener() {
                    @Override
                    public void onReceiveEvent(GalvanoViewEvent result) {

                        if (result.equals(GalvanoViewEvent.SUCCESS_AGREEMENT)) {
                            requestTokenRefresh(activity);
                        }
                    }
                });
            }

        } else if (!isNOGUI) {

            isAutoLogin = false;
            // Without tokens and outside no-GUI mode, this goes straight to the login activity,
            // skipping the agreement and quick-login overlays.
            startJoypleSimpleLoginActivity(activity);
        }
    }

    /**
     * 지정한 인증타입으로 Joyple 로그인을 진행한다.
     *
     * @param type                   AuthType에 제안하는 구조 [GUEST, FACEBOOK, GOOGLE, JOYPLE, NEST, ...]
     * @param externalStatusCallback 외부에서 Joyple Session 상태를 전달받을 콜백
     */
    public void loginWithType(final Activity activity, final AuthType type, final JoypleSession.JoypleStatusCallback externalStatusCallback) {
        // 외부에서 Joyple Session을 가져가기 위한 상태관리 메소드
        this.externalStatusCallback = externalStatusCallback;

        // stored token condition
        if (hasPreferencesToken()) {

            // Same gate as login: both the push-marketing and privacy-move agreements must be
            // stored for a direct refresh.
            if (JoypleSharedPreferenceManager.getAgreementPushMarketing(getContext()) && JoypleSharedPreferenceManager.getAgreementPrivacyMove(getContext())) {
                requestTokenRefresh(activity);

            } else {

                // Clears both agreement flags so that showClickWrap asks again, except outside
                // Korea, where it re-accepts them at once.
                setAllowedEULA(false);

                showClickWrap(activity, new GalvanoViewEventListener() {
                    @Override
                    public void onReceiveEvent(GalvanoViewEvent result) {

                        if (result.equals(GalvanoViewEvent.SUCCESS_AGREEMENT)) {
                            requestTokenRefresh(activity);
                        }
                    }
                });
            }

        } else {

            // Without tokens, this starts the login for the requested type directly, with no
            // overlays, whatever isNOGUI says.
            isAutoLogin = false;
            // simple login flow
            startJoypleNoGUI(activity, type);
        }
    }

    /**
     * Dispatches on type. GUEST uses the status authorize, and JOYPLE or NEST replay loginAccount.
     * The SNS types and GOOGLE_PLAY start their provider flows with externalStatusCallback. Any
     * other type does nothing.
     */
    private void startJoypleNoGUI(final Activity activity, final AuthType type) {

        this.joypleActivity = activity;

        // The activity is stored before branching so that error dialogs in the authorize wrapper
        // have a parent.
        if (type.equals(AuthType.GUEST)) {

            this.authorize(AuthType.GUEST, new JoypleSession.JoypleStatusCallback() {
                        @Override
                        public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {

                            if (exception != null) {
                                // Only failures are reported here, as ACCESS_FAILED. Success
                                // reaches the app through the Map authorize wrapper.
                                externalStatusCallback.callback(session, JoypleSession.State.ACCESS_FAILED, exception);
                            }

                        }
                    }
            );

        } else if (type.equals(AuthType.JOYPLE) || type.equals(AuthType.NEST)) {


            // JOYPLE and NEST authorize with the loginAccount map, the account of the last e-mail
            // login that opened. Before any such login that map is null, and the Map overload
            // throws the login_type runtime exception.
            this.authorize(loginAccount, new JoypleSession.JoypleStatusCallback() {
                        @Override
                        public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {

                            if (exception != null) {
                                externalStatusCallback.callback(session, JoypleSession.State.ACCESS_FAILED, exception);
                            }
                            // Unlike the GUEST branch, this forwards every state. On failure the
                            // app first receives ACCESS_FAILED and then the original state, in
                            // addition to whatever the Map wrapper forwards.
                            externalStatusCallback.callback(session, state, exception);
                        }
                    }
            );

        }else if (type.equals(AuthType.FACEBOOK)) {

            AuthClient facebookClient = AuthClient.getInstance(AuthType.FACEBOOK.getLoginType());
            // The provider flow reports to externalStatusCallback. Its token eventually reaches
            // authorize through the AuthClient, not through this method.
            facebookClient.thirdPartyLogin(activity, AUTH_LOGIN_TYPE, externalStatusCallback);

        } else if (type.equals(AuthType.GOOGLE)) {

            AuthClient googleClient = AuthClient.getInstance(AuthType.GOOGLE.getLoginType());
            googleClient.thirdPartyLogin(activity, AUTH_LOGIN_TYPE, externalStatusCallback);

        } else if (type.equals(AuthType.NAVER)) {

            AuthClient naverClient = AuthClient.getInstance(AuthType.NAVER.getLoginType());
            naverClient.thirdPartyLogin(activity, AUTH_LOGIN_TYPE, externalStatusCallback);

        } else if (type.equals(AuthType.TWITTER)) {

            AuthClient twitterClient = AuthClient.getInstance(AuthType.TWITTER.getLoginType());
            twitterClient.thirdPartyLogin(activity, AUTH_LOGIN_TYPE, externalStatusCallback);
        }else if (type.equals(AuthType.GOOGLE_PLAY)) {

            AuthClient googlePlayClient = AuthClient.getInstance(AuthType.GOOGLE_PLAY.getLoginType());
            // GOOGLE_PLAY goes through the provider client here, not through the userID authorize
            // overload.
            googlePlayClient.thirdPartyLogin(activity, AUTH_LOGIN_TYPE, externalStatusCallback);
        }

    }

    /**
     * Resumes a session from stored tokens, then asks the server for new ones. Only TOKEN_REISSUED
     * is handled in this callback. OPEN and failures reach the app through the Map authorize
     * wrapper.
     */
    private void requestTokenRefresh(final Activity activity) {

        Logger.d("%srequestTokenRefresh:%s", TAG, getAuthType());
        this.joypleActivity = activity;

        // Set before the welcome-UI check, so it becomes true even when no refresh is sent.
        isAutoLogin = true;

        // While the welcome UI is active, nothing is restored or requested, and no callback fires.
        if (!isWelcomeUIStatus()) {

            // 기 수신한 토큰으로 세션을 복원
            JoypleSession.restoreSessionByTokenInfo(JoypleSharedPreferenceManager.getAccessToken(sContext), JoypleSharedPreferenceManager.getRefreshToken(sContext));

            // Restoring first means the REFRESH_TOKEN request runs against a session built from
            // the persisted tokens.
            this.authorize(AuthType.REFRESH_TOKEN, new JoypleSession.JoypleStatusCallback() {
                        @Override
                        public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {

                            // A reissue broadcasts SESSION_REISSUED_ACTION so that other session
                            // listeners can pick up the new tokens.
                            if (state == JoypleSession.State.TOKEN_REISSUED) {

                                JoypleSession.notifySessionChanged(JoypleSession.SESSION_REISSUED_ACTION);

                                // 세션이 갱신되면 Joyple session callback을 수행한다.
                                Logger.d("%sTokens has been updated by refreshToken:%s", TAG, state);
                                Logger.d("%saccessToken and refreshToken have been reissued", TAG);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Read by requestTokenRefresh to skip the refresh while the welcome UI is active.
     */
    public final boolean isWelcomeUIStatus() {
        return isWelcomeUI;
    }

    /**
     * Joyple 인증 절차를 진행하기 위한 내부 화면의 상태를 변경한다.
     *
     * @param isWelcomeUI true/false 의 값으로 welcome UI 진행 유무를 판단한다.
     */
    public final void setWelcomeUIStatus(boolean isWelcomeUI) {
        this.isWelcomeUI = isWelcomeUI;
    }

    /**
     * Converts the login type stored in preferences back to an AuthType. doFacebookLogin and
     * doNaverLogin use it as the type for authorize.
     */
    final AuthType getAuthType() {
        return AuthType.valueOf(JoypleSharedPreferenceManager.getLoginType(sContext));
    }

    /**
     * Persists the type that getAuthType later reads back.
     */
    final void setAuthType(AuthType loginType) {
        JoypleSharedPreferenceManager.setLoginType(sContext, loginType);
    }

    /**
     * Exposes the shared callback so other SDK classes can report session states to the app.
     */
    public final JoypleSession.JoypleStatusCallback getExternalStatusCallback() {
        return externalStatusCallback;
    }


    /**
     * Joyple 클라이언트 상태를 로그아웃한다.
     */
    public void logout() {
        // Without a stored callback this returns silently, unlike logout(callback), which throws.
        if (externalStatusCallback != null) {
            Logger.d("[Joyple]%s ::::::logout", JoypleSession.getState());
        } else {
            return;
        }

        // Also returns when no client has authorized yet or the session is already CLOSED, so
        // repeated calls do nothing.
        if (ObjectUtils.isEmpty(authClient) || JoypleSession.getState().equals(JoypleSession.State.CLOSED)) {
            return;
        }

        // The push token is unregistered for the local user first. The result is only logged, and
        // the disconnect below does not wait for it.
        if (isIncludeJoyplePush() && !ObjectUtils.isEmpty(Profile.getLocalUser())) {

            GalvanoNotificationService.getInstance().requestUnregisterPushToken(Profile.getLocalUser().getUserKey(), new GalvanoEventReceiver() {
                @Override
                public void onSuccessEvent(GalvanoEvent event, JSONObject resultObject) {
                    Logger.d("Joyple [logout] requestUnregisterPushToken onSuccessEvent "  + "event = " + event.name());
                }

                @Override
                public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
                    Logger.d("Joyple [logout] requestUnregisterPushToken onFailedEvent "  + "event = " + event.name());
                }
            });

        }

        // The disconnect reports its states directly to externalStatusCallback.
        authClient.disconnect(externalStatusCallback);

    }

    /**
     * Joyple 클라이언트 상태를 로그아웃한다.
     *
     * @param statusCallback 외부에서 전달 받은 상태 값 콜백
     */
    public void logout(final JoypleSession.JoypleStatusCallback statusCallback) {

        // Throws when no login has set the callback. Unlike logout(), it does not skip an already
        // CLOSED session and does not unregister push.
        if (externalStatusCallback == null) {
            throw new JoypleRuntimeException("Session statusCallback is NULL.");
        }

        // Like logout(), this does nothing while no client has authorized.
        if (ObjectUtils.isEmpty(authClient)) {
            // Nothing is called back in this case, neither statusCallback nor the external
            // callback.
            return;
        }

        // Fans each state out: the caller's callback first, then the external one. If both are the
        // same object, it is called twice.
        JoypleSession.JoypleStatusCallback callback = new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
                statusCallback.callback(session, state, exception);
                externalStatusCallback.callback(session, state, exception);
            }
        };

        // The disconnect runs on the last authorized client.
        authClient.disconnect(callback);

    }

    /**
     * Joyple 클라이언트 회원 탈퇴를 진행한다.
     */
    public void withdraw() {

        // This requires that a login has set the callback, and it withdraws through the last
        // authorized client; while none has authorized it does nothing.
        if (externalStatusCallback == null) {
            throw new JoypleRuntimeException("Session statusCallback is NULL.");
        }
        if (ObjectUtils.isEmpty(authClient)) {
            return;
        }

        // Withdrawal states are reported to externalStatusCallback only.
        authClient.withdraw(externalStatusCallback);
    }

    /**
     * Joyple 클라이언트 회원 탈퇴를 진행한다.
     *
     * @param statusCallback 외부에서 전달 받은 상태 값 콜백
     */
    public void withdraw(final JoypleSession.JoypleStatusCallback statusCallback) {

        // Same preconditions as withdraw(): the callback is required, and without a client this
        // returns silently.
        if (externalStatusCallback == null) {
            throw new JoypleRuntimeException("Session statusCallback is NULL.");
        }
        if (ObjectUtils.isEmpty(authClient)) {
            return;
        }

        // Same fan-out as logout(callback): the caller's callback runs first, then the external
        // one.
        JoypleSession.JoypleStatusCallback callback = new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
                statusCallback.callback(session, state, exception);
                externalStatusCallback.callback(session, state, exception);
            }
        };

        authClient.withdraw(callback);
    }

    /**
     * Joyple 클라이언트 회원 탈퇴를 진행한다.
     *
     * @param appResponse 서버로부터 값을 수신 받기 위한 클라이언트 측 응답 처리 콜백
     * @deprecated
     */
    @Deprecated
    public void withdraw(final JoypleAppResponse appResponse) {

        // switch session state callback
        JoypleAppResponse response = new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject object, Response response) throws JSONException {

                // This deprecated form bypasses authClient and posts to the withdraw endpoint
                // itself. externalStatusCallback is read when the reply arrives and must be set by
                // then.
                externalStatusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.WITHDRAW, null);
                // The session expires between the two notifications, so CLOSED is reported with
                // the session as it stands after expiry.
                JoypleSession.expires();
                externalStatusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.CLOSED, null);

                appResponse.onComplete(object, response);
            }

            @Override
            public void onError(Response response) {
                // Errors go only to appResponse. The session and externalStatusCallback are left
                // untouched.
                appResponse.onError(response);
            }
        };

        // The request carries no parameters of its own.
        JoypleAppRequest request = new JoypleAppRequest(GalvanoAccounts.WITHDRAW_URI);
        request.post(response);

    }

    /**
     * initialize sets this listener before any authorize call passes it on through
     * getTokenListener.
     */
    private void setTokenListener(TokenManager.TokenListener tokenListener) {
        TokenManager.getInstance().setTokenListener(tokenListener);
    }

    /**
     * Joyple 클라이언트 개인정보 이전제공 동의를 위한 작업 메소드
     *
     * @param activity 동의를 요청할 부모 액티비티
     */
    private void showPrivacyMoveAgreementView(final Activity activity, final GalvanoViewEventListener listener) {


        // Layers a full-screen backdrop and the privacy view over the activity content. CLOSE_VIEW
        // removes both and reopens the click-wrap view, so closing the detail returns to the
        // agreement step.
        RelativeLayout.LayoutParams loParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // The backdrop is black at 0.65 alpha, and dimLayout is replaced, so only this newest
        // backdrop can be removed later.
        dimLayout = new RelativeLayout(activity);
        dimLayout.setBackgroundResource(JR.color("Black"));
        dimLayout.setAlpha((float) 0.65);
        // addContentView stacks the view above the existing content without replacing it.
        activity.addContentView(dimLayout, loParams);

        galvanoPrivacyAgreementView = new GalvanoPrivacyAgreementView(activity, activity);
        // The privacy view is added after the backdrop so that it sits on top of it.
        activity.addContentView(galvanoPrivacyAgreementView, loParams);
        isPrivacyMoveVisible = true;

        galvanoPrivacyAgreementView.setOnGalvanoViewEvent(new GalvanoViewEventListener() {
            @Override
            public void onReceiveEvent(GalvanoViewEvent result) {

                Log.d("showPrivacyMoveAgreementView", "wrapview");
                //WrapView 리스너 구간
                if (result.equals(GalvanoViewEvent.CLOSE_VIEW)) {
                    // The listener hears CLOSE_VIEW before the views are detached. The login flows
                    // act only on SUCCESS_AGREEMENT, so they ignore this event.
                    listener.onReceiveEvent(GalvanoViewEvent.CLOSE_VIEW);
                    ((ViewManager) dimLayout.getParent()).removeView(dimLayout);
                    ((ViewManager) galvanoPrivacyAgreementView.getParent()).removeView(galvanoPrivacyAgreementView);

                    isPrivacyMoveVisible = false;

                    // Passes the same listener on, so a later SUCCESS_AGREEMENT from the reopened
                    // view still reaches the original caller.
                    showClickWrapView(activity, listener);

                }
            }
        });
    }

    /**
     * Joyple 클라이언트 약관동의를 위한 작업 메소드
     *
     * @param activity 동의를 요청할 부모 액티비티
     */
    private void showClickWrapView(final Activity activity, final GalvanoViewEventListener listener) {

        // Adds the backdrop and agreement view. SUCCESS_AGREEMENT notifies the listener and
        // detaches both. The privacy-detail event swaps them for the privacy view.
        RelativeLayout.LayoutParams loParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        dimLayout = new RelativeLayout(activity);
        dimLayout.setBackgroundResource(JR.color("Black"));
        dimLayout.setAlpha((float) 0.65);
        activity.addContentView(dimLayout, loParams);

        galvanoAgreementView = new GalvanoAgreementView(activity);
        activity.addContentView(galvanoAgreementView, loParams);
        // This flag lets hideJoypleStartView detach the overlay when the app closes it from
        // outside.
        isClickWrapVisible = true;

        galvanoAgreementView.setOnGalvanoViewEvent(new GalvanoViewEventListener() {
            @Override
            public void onReceiveEvent(GalvanoViewEvent result) {
                Log.d("showClickWrapView", "wrapview");
                //WrapView 리스너 구간
                if(result.equals(GalvanoViewEvent.SUCCESS_AGREEMENT)) {
                    // The listener runs before the views are removed. A listener that shows the
                    // quick-login overlay adds it while this overlay is still attached.
                    listener.onReceiveEvent(GalvanoViewEvent.SUCCESS_AGREEMENT);
                    ((ViewManager) dimLayout.getParent()).removeView(dimLayout);
                    ((ViewManager) galvanoAgreementView.getParent()).removeView(galvanoAgreementView);

                    isClickWrapVisible = false;
                } else if(result.equals(GalvanoViewEvent.DETAIL_PRIVACY_MOVE_AGREEMENT)){

                    ((ViewManager) dimLayout.getParent()).removeView(dimLayout);
                    ((ViewManager) galvanoAgreementView.getParent()).removeView(galvanoAgreementView);
                    isClickWrapVisible = false;

                    // The flag is cleared before the privacy view sets its own, so at most one of
                    // the two agreement flags is true.
                    showPrivacyMoveAgreementView(activity, listener);
                }
            }
        });
    }

    /**
     * Joyple 클라이언트 약관동의를 처리하기 위한 작업 메소드
     * 약관동의가 필요한 국가(대한민국) 아닌경우 최초 무조건 약관 동의 true
     * 대한민국 유저 약관동의 확인 필요
     *
     */
    public void showClickWrap(final Activity activity, final GalvanoViewEventListener listener) {

        // A null activity does nothing, and the listener is never called.
        if (activity != null) {
            // Outside Korea both agreements are accepted here. The check below then passes and the
            // listener gets SUCCESS_AGREEMENT synchronously.
            if (!DeviceUtilsManager.getInstance().isServiceLocaleKorea()) {
                setAllowedEULA(true);
            }

            // The view opens unless both stored agreements are true. Example: EULA true but
            // privacy false still shows it.
            if ((isAllowedEULA() && isAllowedPrivacyMove()) == false) {
                showClickWrapView(activity, listener);

            } else {

                // Called synchronously on the caller's thread, before showClickWrap returns.
                listener.onReceiveEvent(GalvanoViewEvent.SUCCESS_AGREEMENT);
            }
        }
    }

    /**
     * Joyple 클라이언트 퀵로그인 화면을 표시한다.
     *
     * @param activity 퀵로그인 화면을 표시할 부모 액티비티
     */
    private void showQuickLogin(final Activity activity, final JoypleSession.JoypleStatusCallback externalStatusCallback) {

        // This overload takes a session callback instead of a view listener. A QUICK_LOGIN tap
        // with a null callback does nothing.
        if (activity != null) {

            RelativeLayout.LayoutParams loParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            // Each call creates a new view and replaces both references, so the previous view can
            // no longer be detached through them.
            galvanoQuickLoginView = new GalvanoQuickLoginView(activity);

            activity.addContentView(galvanoQuickLoginView, loParams);

            // Also keeps a static reference, which getQuickLoginView returns.
            setQuickLoginView(galvanoQuickLoginView);

            isQuickLoginVisible = true;

            galvanoQuickLoginView.setOnGalvanoViewEvent(new GalvanoViewEventListener() {
                @Override
                public void onReceiveEvent(GalvanoViewEvent result) {

                    if (result.equals(GalvanoViewEvent.QUICK_LOGIN)) {

                        //show progress
                        if (externalStatusCallback != null) {
                            // The progress dialog opens before the login starts, and the Map
                            // authorize wrapper hides it on a terminal state. GOOGLE is used on
                            // the GOOGLE_BETA market, GUEST elsewhere.
                            showProgress(activity);
                            if (Galvano.getMarket() == GameInfoManager.Market.GOOGLE_BETA) {
                                loginWithType(activity, AuthType.GOOGLE, externalStatusCallback);
                            } else {
                                loginWithType(activity, AuthType.GUEST, externalStatusCallback);
                            }
                        }

                    } else if (result.equals(GalvanoViewEvent.ACCOUNT_LOGIN)) {
                        startJoypleSimpleLoginActivity(activity);
                    }
                }
            });
        }
    }

    /**
     * Joyple 클라이언트 퀵로그인 화면을 표시한다.
     *
     * @param activity 퀵로그인 화면을 표시할 부모 액티비티
     */
    private void showQuickLogin(final Activity activity, final GalvanoViewEventListener listener) {

        // Does nothing for a null activity.
        if (activity != null) {
            showQuickLoginView(activity, listener);
        }
    }

    /**
     * Joyple 클라이언트 퀵로그인 화면을 표시한다.
     *
     * @param activity 퀵로그인 화면을 표시할 부모 액티비티
     * @param listener 화면 이벤트 리스너
     */
    private void showQuickLoginView(final Activity activity, final GalvanoViewEventListener listener) {

        // Builds the quick-login overlay and handles its events here. QUICK_LOGIN shows progress
        // and calls loginWithType with the externalStatusCallback field. ACCOUNT_LOGIN opens the
        // login activity after its delay.
        RelativeLayout.LayoutParams loParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        galvanoQuickLoginView = new GalvanoQuickLoginView(activity);

        activity.addContentView(galvanoQuickLoginView, loParams);

        // Replaces the static reference as well, so getQuickLoginView returns this newest view.
        setQuickLoginView(galvanoQuickLoginView);

        isQuickLoginVisible = true;

        galvanoQuickLoginView.setOnGalvanoViewEvent(new GalvanoViewEventListener() {
            @Override
            public void onReceiveEvent(GalvanoViewEvent result) {

                // The tap shows progress first, and the Map authorize wrapper hides it on OPEN,
                // CLOSED or ACCESS_FAILED.
                if (result.equals(GalvanoViewEvent.QUICK_LOGIN)) {

                    //show progress
                    showProgress(activity);

                    // The market decides the quick-login type: GOOGLE on GOOGLE_BETA, GUEST on any
                    // other market.
                    if (Galvano.getMarket() == GameInfoManager.Market.GOOGLE_BETA) {
                        loginWithType(activity, AuthType.GOOGLE, externalStatusCallback);
                    } else {
                        loginWithType(activity, AuthType.GUEST, externalStatusCallback);
                    }

                } else if (result.equals(GalvanoViewEvent.ACCOUNT_LOGIN)) {

                    startJoypleSimpleLoginActivity(activity);
                }
            }
        });
    }

    /**
     * Public entry point that detaches every overlay currently marked visible.
     */
    public void hideJoypleStart() {
        hideJoypleStartView();
    }

    /**
     * Joyple View의 상태값을 Control하는 메소드
     */
    private void hideJoypleStartView() {

        // Each branch detaches dimLayout, the one backdrop still referenced. In the shown flows
        // only one agreement overlay is visible at a time.
        if (isClickWrapVisible) {
            ((ViewManager) dimLayout.getParent()).removeView(dimLayout);
            ((ViewManager) galvanoAgreementView.getParent()).removeView(galvanoAgreementView);
            isClickWrapVisible = false;
        }
        if (isPrivacyMoveVisible) {
            ((ViewManager) dimLayout.getParent()).removeView(dimLayout);
            ((ViewManager) galvanoPrivacyAgreementView.getParent()).removeView(galvanoPrivacyAgreementView);
            isPrivacyMoveVisible = false;
        }
        // The quick-login view is detached only when both the reference exists and the flag is
        // set, then the flag is cleared.
        if (galvanoQuickLoginView != null) {
            if(isQuickLoginVisible) {
                ((ViewManager) galvanoQuickLoginView.getParent()).removeView(galvanoQuickLoginView);
                isQuickLoginVisible = false;
            }
        }
    }

    /**
     * Joyple 클라이언트 팝업 약관동의를 위한 작업 메소드
     */
    public void showAgreements() {

        // Same rule as in showClickWrap: outside Korea, both agreements are accepted
        // automatically.
        if (!DeviceUtilsManager.getInstance().isServiceLocaleKorea()) {
            setAllowedEULA(true);
        }
    }

    /**
     * Joyple 실행할때 User 디바이스 adid 정보를 서버에 등록한다. authorize를 호출한 다음에 실행 되어야한다.
     *
     */
    public void collectAdvertisingId() {


        // Without a local user, nothing is encrypted or sent.
        JoypleUser user = Profile.getLocalUser();

        if (user == null) {
            return;
        }

        // The user key, device id and secret are captured as finals so that the asynchronous
        // key-fetch callback sees the values from this call.
        final String userkey = user.getUserKey();
        final String udid = DeviceUtilsManager.getInstance().getDeviceId();
        final String clientSecret = Galvano.getClientSecret();

        // The client secret here comes from Galvano, not from the TokenManager copy set in
        // initialize().
        if (ObjectUtils.isEmpty(userkey) || ObjectUtils.isEmpty(clientSecret) || ObjectUtils.isEmpty(udid)) {
            return;
        }
        // Values of an earlier call are never sent again.
        enc_userkey = enc_udid = enc_adid = null;

        //encryptType, gkey 확인
        if (ObjectUtils.isEmpty(CryptUtil.encryptType) || ObjectUtils.isEmpty(CryptUtil.gKey)) {

            // CryptUtil has no key yet, so it is fetched first. Encryption and sending both happen
            // in the callback.
            Galvano.requestKeyInfo(Galvano.getClientSecret(), new GalvanoEventReceiver() {
                @Override
                public void onSuccessEvent(GalvanoEvent event, JSONObject resultObject) {
                    try {

                        enc_userkey = CryptUtil.aes_encrypt(userkey, CryptUtil.gKey, CryptUtil.encryptType); //encrpyted UserKey
                        enc_udid = CryptUtil.aes_encrypt(udid, CryptUtil.gKey, CryptUtil.encryptType); // UDID
                        // An empty adid leaves enc_adid null, so sendAdvertisingId returns without
                        // a request.
                        if (!ObjectUtils.isEmpty(adid)) {
                            enc_adid = CryptUtil.aes_encrypt(adid, CryptUtil.gKey, CryptUtil.encryptType);//adid
                        }

                    } catch (Exception e) {
                    }
                    // Runs even after an encryption exception, because the empty catch lets it
                    // through. A null value then makes sendAdvertisingId return.
                    sendAdvertisingId(clientSecret);
                }

                // A failed key fetch ends the attempt silently: nothing is sent and nothing is
                // reported.
                @Override
                public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {

                }
            });

        } else {

            // Key material is present, so encryption runs synchronously and the send follows
            // immediately.
            try {
                enc_userkey = CryptUtil.aes_encrypt(userkey, CryptUtil.gKey, CryptUtil.encryptType); //encrpyted UserKey
                enc_udid = CryptUtil.aes_encrypt(udid, CryptUtil.gKey, CryptUtil.encryptType); // UDID
                if(!ObjectUtils.isEmpty(adid)) {
                    enc_adid = CryptUtil.aes_encrypt(adid, CryptUtil.gKey, CryptUtil.encryptType); //adid
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached even if an exception was printed. The emptiness checks in sendAdvertisingId
            // decide whether anything is posted.
            sendAdvertisingId(clientSecret);
        }
    }

    /**
     * Sends the encrypted values, once both branches above have encrypted them.
     */
    private void sendAdvertisingId(String clientSecret) {
        // All three encrypted values are required. A device whose adid was never filled in sends
        // no request.
        if (ObjectUtils.isEmpty(enc_userkey) || ObjectUtils.isEmpty(enc_udid) || ObjectUtils.isEmpty(enc_adid)) {
            return;
        }

        JoypleAppRequest appRequest = new JoypleAppRequest(GalvanoAccounts.ADVERTISINGID_COLLECT_URI);
        appRequest.addParameter("c", clientSecret); //ClientSecret
        appRequest.addParameter("userkey", enc_userkey);
        appRequest.addParameter("udid", enc_udid);
        appRequest.addParameter("adid", enc_adid);
        // adid_state is the 0/1 tracking value from isUpdatedAdvertisingId, and stays 0 if that
        // method never ran.
        appRequest.addParameter("adid_state", advertisingTrackingEnabled);
        // The reply is only logged, and callers get no result.
        appRequest.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject object, Response response) throws JSONException {
                Logger.i("%s, collectAdvertisingId"
                        + " onComplete called", TAG);
            }

            @Override
            public void onError(Response response) {
                int errorCode = response.getAPIError().getErrorCode();
                String errorMessage = response.getAPIError().getErrorType();

                Logger.i("%s, collectAdvertisingId, errorCode:%d, errorMessage:%s", TAG, errorCode, errorMessage);
            }
        });
    }

    /**
     * The selectedUserKey argument is encrypted as selected_userkey. The static verified_userkey
     * is sent as verified_userkey, so it must be set before this call or the merge fails with
     * -500.
     */
    public void requestMergeAccount(String selectedUserKey, final GalvanoEventReceiver receiver) {

        // Encryption happens first. The merge request is built only after the check reports
        // success, so the enc_ fields are set by then.
        checkUsableRequestMergeAccount(selectedUserKey, new GalvanoEventReceiver() {
            @Override
            public void onSuccessEvent(GalvanoEvent event, JSONObject resultObject) {

                // Only KEY_INFO_SUCCESS continues. Any other success event ends the merge without
                // calling the receiver.
                if (event.equals(GalvanoEvent.KEY_INFO_SUCCESS)) {
                    JoypleAppRequest appRequest = new JoypleAppRequest(GalvanoAccounts.MERGE_ACCOUNT_URI);
                    // The merge type comes from the static mergeAccountType and is sent
                    // unencrypted, unlike the two user keys.
                    appRequest.addParameter("login_type", mergeAccountType);
                    appRequest.addParameter("selected_userkey", enc_selecteduserkey);
                    appRequest.addParameter("verified_userkey", enc_verifieduserkey);

                    appRequest.post(new JoypleAppResponse() {
                        @Override
                        public void onComplete(JSONObject object, Response response) throws JSONException {
                            Logger.i("%s, requestMergeAccount"
                                    + " onComplete called", TAG);

                            receiver.onSuccessEvent(GalvanoEvent.MERGE_ACCOUNT_SUCCESS, object);
                        }

                        @Override
                        public void onError(Response response) {
                            int errorCode = response.getAPIError().getErrorCode();
                            String errorMessage = response.getAPIError().getErrorType();

                            Logger.i("%s, requestMergeAccount, errorCode:%d, errorMessage:%s", TAG, errorCode, errorMessage);

                            // The server's error code and type are passed to the receiver
                            // unchanged.
                            receiver.onFailedEvent(GalvanoEvent.MERGE_ACCOUNT_FAILED, errorCode, errorMessage);
                        }
                    });
                }
            }

            @Override
            public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
                // Check failures arrive here with -500, re-labelled as MERGE_ACCOUNT_FAILED.
                receiver.onFailedEvent(GalvanoEvent.MERGE_ACCOUNT_FAILED, errorCode, errorMessage);
            }
        });
    }

    /**
     * 제3자 서비스 연동에 대한 콜백 설정
     * 연동 완료, 실패에 대한 동작을 정의한다.
     */
    public void linkServiceWithAuthType(final AuthType authType, final AuthClient.ThirdConnectServiceCallback thirdConnectServiceCallback) {

        // This local variable shadows the authClient field, which linking leaves unchanged.
        AuthClient authClient = AuthClient.getInstance(authType.getLoginType());
        authClient.setConnectServiceCallback(new AuthClient.ThirdConnectServiceCallback() {
            @Override
            public void success(JSONObject result) {

                // Success is passed straight to the caller's callback.
                thirdConnectServiceCallback.success(result);
            }

            @Override
            public void failed(int code, String message) {
                // 연동 실패에 대한 제3자 로그인 기-만료 처리
                AuthClient.do3rdPartyExpires(authType.getLoginType());

                // 서비스 연동 실패에 대한 팝업 노출 (-121, -122 는 이미 연동된 계정)
                if (code != -121 && code != -122) {
                    // Codes -121 and -122 mean the account is already linked and get their own
                    // message. Every other code shows the server-status message. The dialog uses
                    // joypleActivity.
                    new AsyncErrorDialog(joypleActivity, JR.string("joyple_alert_server_status")).show();
                } else {
                    new AsyncErrorDialog(joypleActivity, JR.string("errorui_account_connected_label_title")).show();
                }

                // 외부에서 Joyple Session을 가져가기 위한 상태관리 메소드 호출
                thirdConnectServiceCallback.failed(code, message);
            }
        });

        // AUTH_CONNECT_TYPE tells the provider client this is a link, not a login. It uses the
        // activity from the last login call.
        authClient.thirdPartyLogin(joypleActivity, AUTH_CONNECT_TYPE, externalStatusCallback);
    }

    public boolean getUseFacebook() {
        return useFacebook;
    }

    public boolean getUseGooglePlus() {
        return useGooglePlus;
    }

    public boolean getUseNaver() {
        return useNaver;
    }

    public boolean getUseTwitter() {
        return useTwitter;
    }

    public boolean getUseKakao() {
        return useKakao;
    }

    /**
     * Joyple 클라이언트 3rd party 로그인 사용여부를 확인한다.
     *
     * @param context 리소스에 정의된 로그인 허용 여부를 읽을 context
     */
    public void setUse3rdPartyLogin(Context context) {
        // Each switch is read from a boolean resource resolved by name through JR.
        useFacebook = context.getResources().getBoolean(JR.bool("use_facebook_login"));
        useGooglePlus = context.getResources().getBoolean(JR.bool("use_google_plus_login"));
        useNaver = context.getResources().getBoolean(JR.bool("use_naver_login"));
        useTwitter = context.getResources().getBoolean(JR.bool("use_twitter_login"));
        useKakao = context.getResources().getBoolean(JR.bool("use_kakao_login"));
    }

    /**
     * Joyple 클라이언트 3rd party 로그인 일시중지 여부 관리 함수
     *
     * @param isPause 일시중지 여부
     */
    final void set3rdPartyPause(boolean isPause) {
        // login resets this to false at the start of every call.
        is3rdPartyPause = isPause;
    }

    /**
     * Joyple 클라이언트 3rd party 로그인 일시중지 여부 관리 함수
     */
    final boolean is3rdPartyPause() {
        return is3rdPartyPause;
    }

    /**
     * Joyple 클라이언트 일반적으로 사용하는 progress 사용함수
     *
     * @param context 부모 context 값
     */
    public void showProgress(Context context) {
        // Each call builds a new dialog that the user cannot cancel. Its content is replaced after
        // show with the custom progress layout.
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setCancelable(false);
        // The transparent window background leaves only the custom layout visible.
        mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        mProgressDialog.show();
        // The custom layout is set only after show.
        mProgressDialog.setContentView(JR.layout("custom_progress"));
    }

    /**
     * Joyple 클라이언트 일반적으로 사용하는 progress 사용함수
     */
    public void hideProgress() {

        // Exceptions from dismiss are swallowed, so hiding cannot fail even if the dialog's window
        // has already gone.
        if (mProgressDialog != null) {
            try {
                if (mProgressDialog.isShowing() == true) {
                    mProgressDialog.dismiss();
                }
            } catch (final Exception e) {
            }
        }
    }

    /**
     * 활동(Activity)의 생명주기에서 액티비티 결과값에 접근한다.
     *
     * @param activity    부모 응답에 필요한 부모 액티비티
     * @param authType    부모 응답에 필요한 부모 인증타입
     * @param requestCode 요청 코드값
     * @param resultCode  결과 코드값
     * @param data        결과값의 상태
     */
    public void onActivityResult(Activity activity, AuthType authType, int requestCode, int resultCode, Intent data) {
        // Forwards the result to the client for authType, so the caller must pass the type whose
        // flow started the activity.
        AuthClient authClient = AuthClient.getInstance(authType.getLoginType());
        authClient.onActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * 권한 요청 후 결과를 Callback 받는 함수.
     * 요청 코드가 221(Google Play), 222(Google) 인 경우에만 인증타입의 AuthClient 로 전달한다.
     *
     * @param activity           부모 응답에 필요한 부모 액티비티
     * @param authType           부모 응답에 필요한 부모 인증타입
     * @param requestCode        권한 요청 코드
     * @param permissions        요청한 퍼미션 목록
     * @param grantResults       퍼미션 승인 결과
     */
    public void onRequestPermissionsResult(final Activity activity, AuthType authType, int requestCode, String[] permissions, int[] grantResults) {

        // Only the GET_ACCOUNTS request codes 221 (Google Play) and 222 (Google) are forwarded to
        // the client for authType. Other codes are dropped.
        if (requestCode == AuthClientGPlayGuest.REQUEST_CODE_PERMISSION_GET_ACCOUNT_GUEST || requestCode == JoypleGPGHelper.REQUEST_CODE_PERMISSION_GET_ACCOUNT) {

            AuthClient authClient = AuthClient.getInstance(authType.getLoginType());
            authClient.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }
    }

    /**
     * Joyple 클라이언트의 로그 레벨을 설정한다.
     */
    public void setLogLevel(LogLevel level) {
        JoypleLogger.setLogLevel(level);
    }

    @Override
    public String toString() {
        // The text shows only the access token taken from TokenManager.
        String token = "accessToken:" + TokenManager.getInstance().getAccessToken();
        return "{" + token + "}";
    }

}
