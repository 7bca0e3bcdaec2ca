/*
 * Shows the user's info settings screen, which has a device-information collection row, a birth
 * date and gender row, and a game withdrawal row. The constructor sets the fragment type and
 * layout. onCreateView binds the rows through initialLayout, and onActivityCreated then parses the
 * "DATA" argument with setDataView, which fills the labels and the fields birth, gender, appId and
 * deviceCollectStateStr. Each row's click hands fragmentAware a new fragment together with a
 * string built from those fields, so the next screen receives the same values shown here.
 */
package com.galvano.platform.account.ui.view.profile;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.JR;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;

public class GalvanoMyInfoFragment extends BaseFragment {
    /**
     * Parsed from the "DATA" argument: 1 selects the male label, 2 the female label, and anything
     * else counts as not registered. It stays 0 if the argument lacks exactly four fields.
     */
    private int gender;
    private String birth;
    private String appId;
    /**
     * Kept as the raw text of the first field so it can be passed unchanged to
     * GalvanoPhoneInfoFragment, which parses it again.
     */
    private String deviceCollectStateStr;

    private RelativeLayout addMyInfoBtn;
    private RelativeLayout deviceCollectInfoBtn;
    private RelativeLayout gameWithdrawBtn;
    private TextView deviceCollectStateText;
    private TextView addMyInfoText;
    private RelativeLayout closeBtn;
    private RelativeLayout backBtn;

    public GalvanoMyInfoFragment() {
        fragmentType = FragmentType.MYINFO_INFO_FRAGMENT;
        layoutId = JR.layout("galvano_setting_myinfo");
    }

    private void initialLayout(View view) {
        closeBtn = (RelativeLayout) view.findViewById(JR.id("myinfo_close_btn"));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        backBtn = (RelativeLayout) view.findViewById(JR.id("myinfo_back_btn"));
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        deviceCollectInfoBtn = (RelativeLayout) view.findViewById(JR.id("phoneinfo_collect_btn"));
        deviceCollectStateText = (TextView) view.findViewById(JR.id("phoneinfo_collect_value_tv"));
        addMyInfoBtn = (RelativeLayout) view.findViewById(JR.id("add_myinfo_btn"));
        addMyInfoText = (TextView) view.findViewById(JR.id("add_myinfo_value_tv"));
        gameWithdrawBtn = (RelativeLayout) view.findViewById(JR.id("game_withdraw_btn"));

        // Both rows get the full width and the base component height. These params replace
        // whatever the layout file gave them, so the BELOW rule is what stacks the info row under
        // the device row, with a small gap between them.
        RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(JR.dimen("base_component_height")));
        RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(JR.dimen("base_component_height")));
        param2.addRule(RelativeLayout.BELOW, deviceCollectInfoBtn.getId());
        param2.topMargin = (int)getResources().getDimension(JR.dimen("small_padding"));
        // Only portrait and landscape set side margins; any other orientation value leaves both
        // rows with zero margin.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            param1.leftMargin = (int)getResources().getDimension(JR.dimen("base_left_right_margin"));
            param1.rightMargin = (int)getResources().getDimension(JR.dimen("base_left_right_margin"));
            param2.leftMargin = (int)getResources().getDimension(JR.dimen("base_left_right_margin"));
            param2.rightMargin = (int)getResources().getDimension(JR.dimen("base_left_right_margin"));
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            param1.leftMargin = (int)getResources().getDimension(JR.dimen("land_left_right_margin"));
            param1.rightMargin = (int)getResources().getDimension(JR.dimen("land_left_right_margin"));
            param2.leftMargin = (int)getResources().getDimension(JR.dimen("land_left_right_margin"));
            param2.rightMargin = (int)getResources().getDimension(JR.dimen("land_left_right_margin"));
        }

        deviceCollectInfoBtn.setLayoutParams(param1);
        addMyInfoBtn.setLayoutParams(param2);

        deviceCollectInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentAware.fragmentDataMove(GalvanoMyInfoFragment.this, new GalvanoPhoneInfoFragment(), deviceCollectStateStr);
            }
        });
        addMyInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds five pipe-separated fields, the last three of them fixed; string
                // concatenation turns null into the text "null". Example: birth "19900215" and
                // gender 2 give "19900215|2|null|-1|null".
                fragmentAware.fragmentDataMove(GalvanoMyInfoFragment.this, new GalvanoAddInfoFragment(),
                        birth + "|" + gender + "|" + null + "|" + -1 + "|" + null);
            }
        });
        gameWithdrawBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentAware.fragmentDataMove(GalvanoMyInfoFragment.this, new JoypleGameQuitFragment(), appId);
            }
        });
    }

    public static GalvanoMyInfoFragment newInstance() {
        return new GalvanoMyInfoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        initialLayout(rootView);

        return rootView;
    }

    /**
     * Expects exactly four pipe-separated fields: collection state, birth as yyyyMMdd, gender and
     * app id, e.g. "1|19900215|2|abc". With any other count nothing is set or shown. String.split
     * drops trailing empty fields, so "1|19900215|2|" yields three parts and is ignored. The state
     * and gender fields must be integers, or parseInt throws.
     */
    private void setDataView(String dataStr) {
        String[] splitData = dataStr.split("[|]");
        if (splitData.length == 4) {
            deviceCollectStateStr = splitData[0];
            int deviceCollectState = Integer.parseInt(splitData[0]);
            birth = splitData[1];
            gender = Integer.parseInt(splitData[2]);
            appId = splitData[3];

            // A state of 0 shows the not-permitted label, and 1 clears the text and applies the
            // explanation colour; any other value keeps the layout's text.
            if (deviceCollectState == 0) {
                deviceCollectStateText.setText(JR.string("ui_myinfo_notpermit_label_title"));
            } else if (deviceCollectState == 1) {
                deviceCollectStateText.setText("");
                deviceCollectStateText.setTextColor(getResources().getColor(JR.color("SmallExplainText")));
            }

            String male = getResources().getString(JR.string("ui_common_male_label_radio_title")).toString();
            String female = getResources().getString(JR.string("ui_common_female_label_radio_title")).toString();
            String notRegist = getResources().getString(JR.string("ui_myinfo_notregist_label_title")).toString();

            // A usable birth needs at least eight characters for the substrings below. Example:
            // "19900215" with gender 2 gives "1990.02.15/" followed by the female label. A missing
            // birth and an unknown gender both show the not-registered label in orange.
            if (!"".equals(birth) && birth != null && !"null".equals(birth)) {
                String dottedBirth = birth.substring(0, 4) + "." + birth.substring(4, 6) + "." + birth.substring(6, 8);
                if (gender == 1) {
                    addMyInfoText.setText(dottedBirth + "/" + male);
                } else if (gender == 2) {
                    addMyInfoText.setText(dottedBirth + "/" + female);
                } else {
                    addMyInfoText.setText(notRegist);
                    addMyInfoText.setTextColor(getResources().getColor(JR.color("PointOrange")));
                }
            } else {
                addMyInfoText.setText(notRegist);
                addMyInfoText.setTextColor(getResources().getColor(JR.color("PointOrange")));
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so the text views found in initialLayout exist; getArguments()
        // must be non-null and carry a "DATA" string.
        String data = getArguments().getString("DATA");
        setDataView(data);
    }
}
