/*
 * Lets the user turn device-information collection on or off and sends that choice to the server.
 * The "DATA" argument, the state string this screen is given, sets the initial toggle through
 * setDataView. The agree button flips isCollect and its background, and the confirm button shows
 * progress and posts 1 or 0 through callDeviceStateChangeAPI. After a reply the profile is
 * requested again and the screen switches to GalvanoSettingFragment; on a request error an error
 * dialog is shown and the screen stays.
 */
package com.galvano.platform.account.ui.view.profile;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.galvano.platform.JR;
import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.internal.Logger;
import com.galvano.platform.account.net.JoypleApp;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;

import org.json.JSONException;
import org.json.JSONObject;

public class GalvanoPhoneInfoFragment extends BaseFragment {

    /**
     * 0 : 단말정보 미수집 상태 사용자
     * 1: 단말정보 수집 허용하는 사용자
     */
    private static final int DEVICE_INFO_NOT_COLLECT = 0;
    private static final int DEVICE_INFO_COLLECT = 1;

    private RelativeLayout contentsArea;
    private RelativeLayout collectAgreeBtn;
    private RelativeLayout confirmBtn;
    private RelativeLayout closeBtn;
    private RelativeLayout backBtn;

    /**
     * Current toggle. It starts false and is set true only by setDataView or by a click on the
     * agree button; the confirm click sends 1 when it is true and 0 otherwise.
     */
    private boolean isCollect;
    /**
     * Holds the "DATA" argument after onActivityCreated, so a view rebuilt for the same instance
     * can restore the toggle in onCreateView.
     */
    private String moveInfo;

    public GalvanoPhoneInfoFragment() {
        fragmentType = FragmentType.PHONEINFO_INFO_FRAGMENT;
        layoutId = JR.layout("galvano_setting_myinfo_phonenum");
    }

    private void initialLayout (View view) {
        closeBtn = (RelativeLayout) view.findViewById(JR.id("phonenum_close_btn"));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        backBtn = (RelativeLayout) view.findViewById(JR.id("phonenum_back_btn"));
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        contentsArea = (RelativeLayout) view.findViewById(JR.id("phonenum_contents_area"));
        collectAgreeBtn = (RelativeLayout) view.findViewById(JR.id("phonenum_collect_agree_btn"));
        confirmBtn = (RelativeLayout) view.findViewById(JR.id("phonenum_collect_confirm_btn"));

        // Only portrait and landscape set padding; any other orientation value keeps the layout's
        // own padding.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            contentsArea.setPadding((int)getResources().getDimension(JR.dimen("base_left_right_margin")), (int)getResources().getDimension(JR.dimen("base_top_bottom_margin")),
                    (int)getResources().getDimension(JR.dimen("base_left_right_margin")), (int)getResources().getDimension(JR.dimen("base_top_bottom_margin")));
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            contentsArea.setPadding((int)getResources().getDimension(JR.dimen("land_left_right_margin")), (int)getResources().getDimension(JR.dimen("base_top_bottom_margin")),
                    (int)getResources().getDimension(JR.dimen("land_left_right_margin")), (int)getResources().getDimension(JR.dimen("base_top_bottom_margin")));
        }

        collectAgreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click sets the background to match the new value: the base button style
                // when on and the gray style when off.
                if (isCollect) {
                    collectAgreeBtn.setBackgroundResource(JR.drawable("galvano_special_gray_btn"));
                    isCollect = false;
                } else {
                    collectAgreeBtn.setBackgroundResource(JR.drawable("galvano_base_btn"));
                    isCollect = true;
                }
            }
        });
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress();
                if (isCollect) {
                    callDeviceStateChangeAPI(DEVICE_INFO_COLLECT);
                } else {
                    callDeviceStateChangeAPI(DEVICE_INFO_NOT_COLLECT);
                }
            }
        });
    }

    public static GalvanoPhoneInfoFragment newInstance() {
        return new GalvanoPhoneInfoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        initialLayout(rootView);

        // On first creation moveInfo is still null, because onActivityCreated runs after
        // onCreateView. It is set only when the view is rebuilt for an instance that has already
        // read its arguments.
        if (moveInfo != null) {
            setDataView(moveInfo);
        }

        return rootView;
    }

    /**
     * Posts the value as the "state" parameter to the device-collect URI; each callback hides the
     * progress that the confirm click showed.
     */
    private void callDeviceStateChangeAPI(int state) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleApp.DEVICE_COLLECT_STATE_CHANGE_URI);
        request.addParameter("state", state);
        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject result, Response response) throws JSONException {
                hideProgress();

                // Refresh the profile, then return to the settings screen either way
                Profile.requestProfileUserInfoServices(new JoypleEventReceiver() {
                    @Override
                    public void onFailedEvent(JoypleEvent event, int errorCode, String errorType, int httpStatus) {
                        fragmentAware.fragmentSwitch(GalvanoPhoneInfoFragment.this, new GalvanoSettingFragment());
                    }

                    @Override
                    public void onSuccessEvent(JoypleEvent event, JSONObject object) {
                        fragmentAware.fragmentSwitch(GalvanoPhoneInfoFragment.this, new GalvanoSettingFragment());
                    }
                });
            }

            @Override
            public void onError(Response errorResponse) {
                hideProgress();
                // On a request error the screen stays open, so the user can confirm again; the
                // failure is also logged with the error response text.
                new AsyncErrorDialog(getActivity(), JR.string("ui_main_default_error")).show();
                Logger.d(TAG + "callDeviceStateChangeAPI onError: %s", errorResponse.toString());
            }
        });
    }

    /**
     * info must be an integer string, or parseInt throws, also on null. Only the value 1 changes
     * anything; 0 or any other number leaves isCollect and the background as they are, e.g. false
     * with the layout's default background on first display.
     */
    private void setDataView(String info) {
        if (Integer.parseInt(info) == DEVICE_INFO_COLLECT) {
            collectAgreeBtn.setBackgroundResource(JR.drawable("galvano_base_btn"));
            isCollect = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reads the argument after the view is built, so setDataView can style the agree button;
        // getArguments() must be non-null and carry "DATA".
        moveInfo = getArguments().getString("DATA");
        setDataView(moveInfo);
    }
}
