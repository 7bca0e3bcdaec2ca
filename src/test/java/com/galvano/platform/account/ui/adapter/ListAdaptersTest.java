/*
 * Binds the friends, invite, connected-games and sectioned adapters into a ListView inside a plain
 * activity and checks the rows they produce. Each test hands its adapter to show, which idles the
 * main looper so the rows are laid out. text and view then look up children by row index and
 * resource name. The friends test also waits on asynchronous work: adding a friend through the
 * server and loading a profile picture.
 */
package com.galvano.platform.account.ui.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galvano.platform.GalvanoConfig;
import com.galvano.platform.JR;
import com.galvano.platform.account.AccountTestCase;
import com.galvano.platform.account.model.JoypleFriendsInfo;
import com.galvano.platform.account.model.JoypleGame;
import com.galvano.platform.account.ui.view.friends.JoypleFriendsFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

/**
 * The friends and games list adapters, each binding its rows in a ListView of a game's activity.
 */
public class ListAdaptersTest extends AccountTestCase {

    private Activity activity;
    private ListView list;

    @Before
    public void openList() {
        // Each test gets a fresh activity whose whole content is the ListView.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new ListView(activity);
        activity.setContentView(list);
    }

    private void show(ListAdapter adapter) {
        list.setAdapter(adapter);
        // Only laid-out rows exist as children, so the looper is idled before getChildAt is used.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextView text(int row, String id) {
        return (TextView) list.getChildAt(row).findViewById(JR.id(id));
    }

    private View view(int row, String id) {
        return list.getChildAt(row).findViewById(JR.id(id));
    }

    @Test
    public void friendsAdapterShowsFriendsAndAddsARecommendedUser() throws Exception {
        // otherPlayer creates another account on the server, and its key becomes the friend's
        // userkey, so the add request refers to a real user.
        int friendKey = otherPlayer("friend@example.com");
        // An empty image path gives this row no picture; the second entry has one on the contents
        // server, which loads asynchronously.
        final JoypleFriendsInfo friend = new JoypleFriendsInfo(new JSONObject().put("userkey", friendKey)
                .put("nickname", "friend").put("greeting_message", "Hello").put("profile_image_path", ""));
        JoypleFriendsInfo pictured = new JoypleFriendsInfo(new JSONObject().put("nickname", "pictured")
                .put("profile_image_path", GalvanoConfig.getContentsServer() + "/push/image"));
        final FriendsAdapter adapter = new FriendsAdapter(activity, JR.layout("joyple_friends_item"),
                FriendsAdapter.FriendsListType.RECOMMENDED_USER, Arrays.asList(friend, pictured));
        // A one-element array so the anonymous listener can hand back the added friend.
        final JoypleFriendsInfo[] added = new JoypleFriendsInfo[1];
        adapter.setDataChangeListener(new FriendsAdapter.DataChangeListener() {
            @Override
            public void onDeleted(int position) {
            }

            @Override
            public void onAddedComplete(JoypleFriendsInfo friendsInfo) {
                added[0] = friendsInfo;
                // Rebinding the rows makes row 0 show the new status through its buttons.
                adapter.notifyDataSetChanged();
            }
        });
        show(adapter);

        assertEquals("friend", text(0, "joyple_friends_nickname_tv").getText().toString());
        assertEquals("Hello", text(0, "joyple_friends_greeting_tv").getText().toString());
        // In the recommended list the completed marker stays hidden until the friend is added.
        assertEquals(View.INVISIBLE, view(0, "complete_btn_ly").getVisibility());
        await(() -> ((ImageView) view(1, "joyple_friends_item_thumbnail")).getDrawable() != null);

        view(0, "add_btn_ly").performClick();
        await(() -> added[0] != null);
        // Idles after the rebind so the updated row is laid out before its buttons are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(friend, added[0]);
        // Adding also sets the friend's status to ADDED_COMPLETE, which is what switches the
        // buttons.
        assertEquals("ADDED_COMPLETE", friend.getStatus());
        assertEquals(View.INVISIBLE, view(0, "add_btn_ly").getVisibility());
        assertEquals(View.VISIBLE, view(0, "complete_btn_ly").getVisibility());

        // A row recycled for another friend shows that friend's picture.
        final View recycled = adapter.getView(1, list.getChildAt(0), list);
        await(() -> ((ImageView) recycled.findViewById(JR.id("joyple_friends_item_thumbnail"))).getDrawable() != null);
        // Recycled again for the friend without a picture, it shows none.
        assertNull(((ImageView) adapter.getView(0, recycled, list).findViewById(JR.id("joyple_friends_item_thumbnail"))).getDrawable());
    }

    @Test
    public void inviteUsersAdapterLetsInvitableContactsBeInvitedBySms() throws Exception {
        // The flag decides the button: the contact with flag 0 has its add button gone, while the
        // one with flag 1 can be tapped to invite.
        show(new InviteUsersAdapter(activity, JR.layout("joyple_friends_invite_item"), Arrays.asList(
                new JSONObject().put("addr_name", "Mina").put("addr_mdn", "01012345678").put("flag", 1),
                new JSONObject().put("addr_name", "Joon").put("addr_mdn", "01087654321").put("flag", 0)),
                new JoypleFriendsFragment.InviteSendSmsOnClickListener()));

        assertEquals("Joon", text(1, "joyple_friends_nickname_tv").getText().toString());
        assertEquals("01087654321", text(1, "joyple_friends_greeting_tv").getText().toString());
        assertEquals(View.GONE, view(1, "add_btn_ly").getVisibility());

        view(0, "add_btn_ly").performClick();
        // The tap starts an SMS compose intent addressed to that contact's number, with the invite
        // text as its body.
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:01012345678", sms.getDataString());
        assertEquals(activity.getString(JR.string("joyple_friends_invite_sms_body")), sms.getStringExtra("sms_body"));
    }

    @Test
    public void connectGamesAdapterShowsTheGames() throws Exception {
        // Each game is built from only a game code, and the row shows that code as its name.
        show(new ConnectGamesAdapter(activity, JR.layout("joyple_connect_games_item"), Arrays.asList(
                new JoypleGame(new JSONObject().put("game_code", 1001)), new JoypleGame(new JSONObject().put("game_code", 1002)))));

        assertEquals("1001", text(0, "game_name_tv").getText().toString());
        assertEquals("1002", text(1, "game_name_tv").getText().toString());
    }

    @Test
    public void separatedListAdapterShowsSectionsUnderColoredHeaders() {
        SeparatedListAdapter adapter = new SeparatedListAdapter(activity, JR.layout("joyple_section_header"), true);
        adapter.addSection(JR.string("joyple_friends_recommended_section_title"),
                new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, Arrays.asList("mina")));
        adapter.addSection(JR.string("joyple_friends_all_section_title"),
                new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, Arrays.asList("joon", "sora")));
        show(adapter);

        // Five rows: two headers and three items, laid out as header, item, header, item, item.
        assertEquals(5, list.getChildCount());
        TextView recommended = (TextView) list.getChildAt(0);
        TextView all = (TextView) list.getChildAt(2);
        // The header text comes from the string resources, and the two headers are drawn in
        // different colors.
        assertEquals("Recommended", recommended.getText().toString());
        assertEquals(activity.getResources().getColor(JR.color("Orange_Font")), recommended.getCurrentTextColor());
        assertEquals("Friends", all.getText().toString());
        assertEquals(activity.getResources().getColor(JR.color("Bright_Gray")), all.getCurrentTextColor());
        assertEquals("sora", ((TextView) list.getChildAt(4)).getText().toString());
        // Position 2 is the second header, and headers are not enabled.
        assertFalse(adapter.isEnabled(2));
    }
}
