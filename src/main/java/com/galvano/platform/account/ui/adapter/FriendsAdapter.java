/*
 * Shows JoypleFriendsInfo rows whose buttons depend on a list type fixed at construction, FRIENDS
 * by default. getView binds nickname, greeting and a thumbnail loaded through ImageLoader, then
 * adjustEventButton shows the add button, the complete button or neither. A recommended user whose
 * status already equals ADDED_COMPLETE's name gets the complete button instead. Tapping add calls
 * addFriends, which sends Friends.requestAddFriends and, on success, marks the record
 * ADDED_COMPLETE and passes it to the registered DataChangeListener. The shared holder field is
 * set by getView before adjustEventButton reads it, so adjustEventButton only works during a
 * getView call.
 */
package com.galvano.platform.account.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.android.utils.ObjectUtils;
import com.galvano.platform.JR;
import com.galvano.platform.account.api.Friends;
import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.image.ImageLoader;
import com.galvano.platform.account.model.JoypleFriendsInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * friends list data adapter
 */

public class FriendsAdapter extends ArrayAdapter<JoypleFriendsInfo> {

    static final String TAG = "[FriendsAdapter]";

    /**
     * ADDED_COMPLETE is also the status string written onto a record once an add request succeeds.
     */
    public enum FriendsListType {
        RECOMMENDED_USER, RECENTLY, FRIENDS, ADDED_COMPLETE, BLOCKED
    }

    private DataChangeListener dataChangeListener;

    protected int resId;

    private FriendsViewHolder holder;
    /**
     * Kept when the three-argument constructor is used.
     */
    private FriendsListType type = FriendsListType.FRIENDS;
    private List<JoypleFriendsInfo> friends = new ArrayList<JoypleFriendsInfo>();;

    public FriendsAdapter(Context context, int resId, FriendsListType type, List<JoypleFriendsInfo> friends) {
        // Zero is passed as the layout because getView inflates resId itself.
        super(context, 0, friends);

        this.resId = resId;
        this.type = type;
        this.friends = friends;
    }

    public FriendsAdapter(Context context, int resId, List<JoypleFriendsInfo> friends) {
        super(context, 0, friends);

        this.resId = resId;
        this.friends = friends;
    }

    /**
     * The record is looked up by position when the callback runs, not when the request is sent; a
     * failed request changes nothing.
     */
    private void addFriends(final int position, int friendsJoypleId) {
        Friends.requestAddFriends(friendsJoypleId, new JoypleEventReceiver() {
            
            @Override
            public void onSuccessEvent(JoypleEvent event, JSONObject data) {
                JoypleFriendsInfo record = getItem(position);
                // The adapter does not refresh itself here; the new status only shows once the
                // listener or a later getView rebinds the row.
                record.setStatus(FriendsListType.ADDED_COMPLETE.name());

                if (dataChangeListener != null) {
                    dataChangeListener.onAddedComplete(record);
                }
            }
            
            @Override
            public void onFailedEvent(JoypleEvent event, int reason, String reasonMsg, int httpStatusCode) {
            }
        });
    }

    /**
     * Reads the holder field, so it must follow the holder assignment in getView; BLOCKED and any
     * other type fall to the final branch with both buttons hidden.
     */
    void adjustEventButton(FriendsListType type) {
        if (type.equals(FriendsListType.RECOMMENDED_USER)) { // 추천 친구인 경우 추가 버튼만
            holder.addBtn.setVisibility(View.VISIBLE);
            holder.completeBtn.setVisibility(View.INVISIBLE);
        } else if (type.equals(FriendsListType.RECENTLY)) { // 최근 사용자인 경우 버튼 없음
            holder.addBtn.setVisibility(View.INVISIBLE);
            holder.completeBtn.setVisibility(View.INVISIBLE);
        } else if (type.equals(FriendsListType.FRIENDS)) { // 친구인 경우 버튼 없음
            holder.addBtn.setVisibility(View.INVISIBLE);
            holder.completeBtn.setVisibility(View.INVISIBLE);
        } else if (type.equals(FriendsListType.ADDED_COMPLETE)) {
            holder.addBtn.setVisibility(View.INVISIBLE);
            holder.completeBtn.setVisibility(View.VISIBLE);
        } else {
            holder.addBtn.setVisibility(View.INVISIBLE);
            holder.completeBtn.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getCount() {
        return friends.size();
    }

    @Override
    public JoypleFriendsInfo getItem(int position) {
        return friends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = View.inflate(getContext(), resId, null);
            holder = new FriendsViewHolder();
            holder.position = position;
            holder.thumbnail = (ImageView) view.findViewById(JR.id("joyple_friends_item_thumbnail"));
            holder.nickName = (TextView) view.findViewById(JR.id("joyple_friends_nickname_tv"));
            holder.greetingMessage = (TextView) view.findViewById(JR.id("joyple_friends_greeting_tv"));
            holder.addBtn = (RelativeLayout) view.findViewById(JR.id("add_btn_ly"));
            holder.completeBtn = (RelativeLayout) view.findViewById(JR.id("complete_btn_ly"));

            view.setTag(holder);
        } else {
            holder = (FriendsViewHolder) convertView.getTag();
        }

        // This local shadows the friends list field for the rest of the method.
        final JoypleFriendsInfo friends = getItem(position);

        holder.nickName.setText(friends.getNickName());

        holder.greetingMessage.setText(friends.getGreetingMessage());

        // The application context is passed rather than the adapter's context.
        ImageLoader.getInstance(getContext().getApplicationContext()).loadThumbnailImage(friends.getProfileImagePath(), holder.thumbnail);

        adjustEventButton(type);

        // Example: type RECOMMENDED_USER with status "ADDED_COMPLETE" first shows add only, then
        // this second call hides add and shows complete.
        if (ObjectUtils.isEquals(type, FriendsListType.RECOMMENDED_USER)) { // 추천 친구인 경우 추가 버튼만
            if (ObjectUtils.isEquals(friends.getStatus(), FriendsListType.ADDED_COMPLETE.name())) {
                adjustEventButton(FriendsListType.ADDED_COMPLETE);
            }
        }

        // Only RECENTLY lists set a row background here.
        if (type.equals(FriendsListType.RECENTLY)) {
            view.setBackgroundResource(JR.color("Bright_Yellow_Background"));
        }

        // A fresh listener on each bind captures the position and user key of the row currently
        // shown, not of the row the view was first made for.
        holder.addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFriends(position, friends.getUserKey());
            }
        });

        return view;
    }

    public void setDataChangeListener(DataChangeListener dataChangeListener) {
        this.dataChangeListener = dataChangeListener;
    }

    /**
     * Callbacks to the owning screen; onAddedComplete receives the record after its status is
     * updated.
     */
    public static interface DataChangeListener {

        public void onDeleted(int position);

        public void onAddedComplete(JoypleFriendsInfo friendsInfo);
    }

    private final static class FriendsViewHolder {
        RelativeLayout addBtn;
        RelativeLayout completeBtn;
        ImageView thumbnail;
        TextView nickName;
        TextView greetingMessage;

        int position;
    }
}
