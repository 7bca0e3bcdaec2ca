/*
 * Lets the user set a birth date and gender and saves them. onCreateView finds the views and wires
 * one click handler; onActivityCreated then fills the fields from DATA, so the views must exist
 * first. birth stays null and gender 0 until set; confirm checks the date, skips the server when
 * both are unset, and otherwise posts the change, refreshes the profile and moves on through next,
 * which picks the screen by the previous-screen name.
 */
package com.galvano.platform.account.ui.view.profile;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.galvano.platform.JR;
import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.net.JoypleApp;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Birth date and gender. Its DATA is "birth|gender|email|certState|preFragmentName" (birth
 * yyyyMMdd or "null", gender 0 when unset). Opened from e-mail enrollment it goes on to the e-mail
 * setup of that e-mail; opened from my info it returns to the settings tab.
 */
public class GalvanoAddInfoFragment extends BaseFragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    /**
     * Matched against the fifth DATA field; only this value sends next to the e-mail setup screen.
     */
    private static final String PRE_EMAIL_ENROLL = "JoypleEmailEnrollFragment";
    /**
     * Codes sent as the gender parameter and kept in gender; 0 means not chosen.
     */
    private static final int GENDER_MEN = 1;
    private static final int GENDER_WOMEN = 2;

    private TextView birthText;
    private TextView birthErrText;
    private View menRadio;
    private View womenRadio;

    /**
     * Eight digits in yyyyMMdd form, or null when no date was given or picked.
     */
    private String birth;
    private int gender;
    private String email;
    private String certState;
    private String preFragmentName;

    public GalvanoAddInfoFragment() {
        fragmentType = FragmentType.ADDINFO_INFO_FRAGMENT;
        layoutId = JR.layout("galvano_setting_addinfo");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        birthText = (TextView) rootView.findViewById(JR.id("addinfo_birth_value_tv"));
        birthErrText = (TextView) rootView.findViewById(JR.id("addinfo_birth_err_text"));
        menRadio = rootView.findViewById(JR.id("addinfo_men_radio"));
        womenRadio = rootView.findViewById(JR.id("addinfo_women_radio"));

        rootView.findViewById(JR.id("addinfo_back_btn")).setOnClickListener(this);
        rootView.findViewById(JR.id("addinfo_close_btn")).setOnClickListener(this);
        rootView.findViewById(JR.id("addinfo_birth_btn")).setOnClickListener(this);
        rootView.findViewById(JR.id("addinfo_confirm_btn")).setOnClickListener(this);
        menRadio.setOnClickListener(this);
        womenRadio.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The regex "[|]" matches a literal bar. split drops trailing empty fields, so DATA needs
        // five parts with a non-empty last one or data[4] throws; e.g.
        // "null|0|mail|state|JoypleEmailEnrollFragment" leaves birth null, gender 0 and next aimed
        // at e-mail setup.
        String[] data = getArguments().getString("DATA").split("[|]");
        email = data[2];
        certState = data[3];
        preFragmentName = data[4];
        // The text "null" marks an unset date, so birth stays null and the label keeps its layout
        // text.
        if (!"null".equals(data[0])) {
            setBirth(data[0]);
        }
        // A non-numeric gender field throws NumberFormatException; 0 turns both radios off.
        setGender(Integer.parseInt(data[1]));
    }

    private void setBirth(String yyyyMMdd) {
        birth = yyyyMMdd;
        // Expects eight characters: "19900131" shows as "1990 . 01 . 31".
        birthText.setText(birth.substring(0, 4) + " . " + birth.substring(4, 6) + " . " + birth.substring(6, 8));
    }

    private void setGender(int gender) {
        this.gender = gender;
        menRadio.setBackgroundResource(JR.drawable(gender == GENDER_MEN ? "galvano_radio_on_orange_btn" : "galvano_radio_off_gray_btn"));
        womenRadio.setBackgroundResource(JR.drawable(gender == GENDER_WOMEN ? "galvano_radio_on_orange_btn" : "galvano_radio_off_gray_btn"));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // DatePicker months start at 0, hence month + 1: 5 March 2001 arrives as (2001, 2, 5) and
        // becomes "20010305".
        setBirth(String.format(Locale.US, "%04d%02d%02d", year, month + 1, day));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == JR.id("addinfo_back_btn")) {
            back();
        } else if (id == JR.id("addinfo_close_btn")) {
            // Closes the whole host activity, not only this screen.
            getActivity().finish();
        } else if (id == JR.id("addinfo_birth_btn")) {
            Calendar c = Calendar.getInstance();
            // The picker opens on today's date, not on a date already chosen.
            new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
        } else if (id == menRadio.getId()) {
            setGender(GENDER_MEN);
        } else if (id == womenRadio.getId()) {
            setGender(GENDER_WOMEN);
        } else if (id == JR.id("addinfo_confirm_btn")) {
            // Hidden first so an earlier error does not linger once the date is fixed.
            birthErrText.setVisibility(View.GONE);
            // A birth date later than today is rejected; yyyyMMdd texts compare as dates.
            if (birth != null && birth.compareTo(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date())) > 0) {
                birthErrText.setText(JR.string("errorui_common_invaildbirth_label_title"));
                birthErrText.setVisibility(View.VISIBLE);
            } else if (birth == null && gender == 0) {
                // Both are optional: nothing to send.
                next();
            } else {
                // The progress stays until the save fails or the profile refresh ends.
                showProgress();
                callAdditionalChangeAPI();
            }
        }
    }

    /** Only the fields given are sent, as in sign-up. */
    private void callAdditionalChangeAPI() {
        JoypleAppRequest request = new JoypleAppRequest(JoypleApp.ADDITIONAL_INFO_CHANGE_URI);
        if (gender != 0) {
            request.addParameter("gender", gender);
        }
        if (birth != null) {
            // The date goes as a number: "19900131" becomes 19900131, which fits in an int.
            request.addParameter("birthday", Integer.parseInt(birth));
        }
        // No body type is set, so the fields go form-encoded, and the answer arrives on the main
        // thread.
        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject object, Response response) {
                // The profile is fetched again so that my info shows the new values.
                Profile.requestProfileUserInfoServices(new JoypleEventReceiver() {
                    @Override
                    public void onSuccessEvent(JoypleEvent event, JSONObject object) {
                        hideProgress();
                        next();
                    }

                    // A failed refresh also moves on, since the change itself was already saved.
                    @Override
                    public void onFailedEvent(JoypleEvent event, int code, String message, int httpStatus) {
                        hideProgress();
                        next();
                    }
                });
            }

            @Override
            public void onError(Response response) {
                // On failure the screen stays with its values set, so the user can confirm again.
                hideProgress();
                new AsyncErrorDialog(getActivity(), JR.string("ui_main_default_error")).show();
            }
        });
    }

    private void next() {
        if (PRE_EMAIL_ENROLL.equals(preFragmentName)) {
            // Passes the e-mail and certState on and names this screen as the previous one, e.g.
            // "mail|state|GalvanoAddInfoFragment".
            fragmentAware.fragmentDataMove(this, new JoypleEmailSetupFragment(), email + "|" + certState + "|GalvanoAddInfoFragment");
        } else {
            // Any other previous screen, including my info, leads to the settings screen.
            fragmentAware.fragmentSwitch(this, new GalvanoSettingFragment());
        }
    }
}
