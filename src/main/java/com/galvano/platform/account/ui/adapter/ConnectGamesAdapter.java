/*
 * Binds a list of JoypleGame records to rows inflated from a caller-given layout, each row showing
 * the game's code and holding a clickable execute area. getView inflates a row only when no
 * recycled view is passed in, and caches its two child views in a ViewHolder stored as the row's
 * tag. getCount and getItem read the gameList field set by the constructor and setGameList, so a
 * list swapped in later decides the row count and contents.
 */
package com.galvano.platform.account.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvano.platform.JR;
import com.galvano.platform.account.internal.Logger;
import com.galvano.platform.account.model.JoypleGame;

import java.util.List;

public class ConnectGamesAdapter extends ArrayAdapter<JoypleGame> {
	private String TAG = getClass().getName() + ":";

	private int rowResourceId;
	private List<JoypleGame> gameList;
	/**
	 * Holder of the row most recently bound; every getView call overwrites it, and the click
	 * listener reads it.
	 */
	private ViewHolder viewHolder;

	@SuppressLint("ShowToast")
	private View.OnClickListener gameExecuteBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();
			
			if(id==viewHolder.gameExecuteBtn.getId()){
				Toast.makeText(getContext(), "viewID::"+id+"  tag::"+viewHolder.gameExecuteBtn.getTag(), Toast.LENGTH_SHORT);
				Logger.d(TAG + " gameExe ViewID:::" +id);
			}
		}
	};

	public ConnectGamesAdapter(Activity mainActivity, int rowResourceId, List<JoypleGame> gameList) {
		super(mainActivity, rowResourceId, gameList);
		this.rowResourceId = rowResourceId;
		setGameList(gameList);
	}

	@Override
	public int getCount() {
		// A null gameList makes this throw NullPointerException.
		return getGameList().size();
	}

	public List<JoypleGame> getGameList() {
		return gameList;
	}

	@Override
	public JoypleGame getItem(int position) {
		return getGameList().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;

		if (view == null) {
			viewHolder = new ViewHolder();
			view = View.inflate(getContext(), rowResourceId, null);

			viewHolder.gameNameText = (TextView) view.findViewById(JR.id("game_name_tv"));
			viewHolder.gameExecuteBtn = (RelativeLayout) view.findViewById(JR.id("game_execute_btn"));

			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The row position is kept as a tag so a click handler can tell which row the view belongs
		// to.
		viewHolder.gameNameText.setTag(position);
		// Concatenating with an empty string turns the game code into text whatever its type.
		viewHolder.gameNameText.setText(getItem(position).getGameCode() + "");

		viewHolder.gameExecuteBtn.setTag(position);
		viewHolder.gameExecuteBtn.setOnClickListener(gameExecuteBtnClickListener);

		return view;
	}

	public void setGameList(List<JoypleGame> gameList) {
		this.gameList = gameList;
	}

	private class ViewHolder {
		TextView gameNameText;
		RelativeLayout gameExecuteBtn;
	}
}
