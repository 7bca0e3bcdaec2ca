/*
 * Shows contact records held as JSONObjects, each with a name, a phone number and a send flag, in
 * rows of a caller-given layout. Flag 1 shows the invite button, wired to the fragment's SMS
 * listener, and flag 0 shows the unavailable button. The thumbnail is always hidden.
 */
package com.galvano.platform.account.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.JR;
import com.galvano.platform.account.image.ImageLoader;
import com.galvano.platform.account.ui.view.friends.JoypleFriendsFragment;

import java.util.List;

import org.json.JSONObject;

public class InviteUsersAdapter extends ArrayAdapter<JSONObject> {

    /**
     * Values are read with optString and optInt, so a missing key gives an empty string or 0, and
     * a missing flag counts as unavailable.
     */
    private final String MDN_KEY = "addr_mdn";
    private final String NAME_KEY = "addr_name";
    private final String FLAG_KEY = "flag";

    private final int AVAILABLE_SEND_FLAG = 1;
    private final int UNAVAILABLE_SEND_FLAG = 0;

    private int resId;
    private JoypleFriendsFragment.InviteSendSmsOnClickListener _inviteSendSmsOnClickListener;

    public InviteUsersAdapter(Activity mainActivity, int resId, List<JSONObject> jsonArray,
            JoypleFriendsFragment.InviteSendSmsOnClickListener inviteSendSmsOnClickListener) {
        // Zero is passed as the layout because getView inflates resId itself.
        super(mainActivity, 0, jsonArray);
        this.resId = resId;
        this._inviteSendSmsOnClickListener = inviteSendSmsOnClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        Holder holder;
        if (view == null) {
            view = View.inflate(getContext(), resId, null);
            holder = new Holder();
            holder.thumbnail = (ImageView) view.findViewById(JR.id("joyple_friends_item_thumbnail"));
            holder.name = (TextView) view.findViewById(JR.id("joyple_friends_nickname_tv"));
            holder.mdn = (TextView) view.findViewById(JR.id("joyple_friends_greeting_tv"));

            holder.inviteBtn = (RelativeLayout) view.findViewById(JR.id("add_btn_ly"));
            holder.inviteUnavailableBtn = (RelativeLayout) view.findViewById(JR.id("complete_btn_ly"));

            view.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        JSONObject record = getItem(position);

        String profileUrl = "";
        String name = record.optString(NAME_KEY);
        String mdn = record.optString(MDN_KEY);
        // A flag other than 0 or 1 leaves both buttons as they were, so a recycled view keeps the
        // previous row's buttons.
        int flag = record.optInt(FLAG_KEY);

		ImageLoader.getInstance(getContext().getApplicationContext()).loadThumbnailImage(profileUrl, holder.thumbnail);

        holder.name.setText(name);
        holder.mdn.setText(mdn);

        // Hidden on every row, whatever the image load above does.
        holder.thumbnail.setVisibility(View.GONE);

        if (flag == AVAILABLE_SEND_FLAG) {
            holder.inviteUnavailableBtn.setVisibility(View.GONE);
            holder.inviteBtn.setVisibility(View.VISIBLE);

            // The number travels as the button's content description so the shared listener can
            // read it from the clicked view.
            holder.inviteBtn.setContentDescription(mdn);
            holder.inviteBtn.setOnClickListener(_inviteSendSmsOnClickListener);
        } else if (flag == UNAVAILABLE_SEND_FLAG) {
            holder.inviteUnavailableBtn.setVisibility(View.VISIBLE);
            holder.inviteBtn.setVisibility(View.GONE);
        }

        return view;
    }

    private final static class Holder {
        RelativeLayout inviteBtn;
        RelativeLayout inviteUnavailableBtn;
        ImageView thumbnail;
        TextView name;
        TextView mdn;
    }
}
