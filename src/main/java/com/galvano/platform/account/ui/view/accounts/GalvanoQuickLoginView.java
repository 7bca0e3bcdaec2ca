/*
 * Shows a login bar at the bottom of the screen with a guest (quick) button and an account button.
 * Taps are forwarded as QUICK_LOGIN or ACCOUNT_LOGIN to the listener set through
 * setOnGalvanoViewEvent. While the view exists it listens for session broadcasts on a
 * LocalBroadcastManager. When a session-open broadcast arrives, it hides itself, clears
 * Joyple.isQuickLoginVisible and unregisters. Detaching from the window unregisters it as well.
 */
package com.galvano.platform.account.ui.view.accounts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.JR;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.internal.Logger;
import com.galvano.platform.account.ui.common.GalvanoViewEventListener;

public class GalvanoQuickLoginView extends RelativeLayout implements OnClickListener{
	private RelativeLayout loginBtnArea,quickBtn,accountBtn;
	private GalvanoViewEventListener mGalvanoViewEventListener;
	private TextView quickBtnText;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * The receiver is registered for five session actions, but only the open action changes
	 * anything; every action, including that one, is logged.
	 */
	protected BroadcastReceiver joypleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent rcvIntent) {
			String action = rcvIntent.getAction();
			if(action.equals(JoypleSession.SESSION_OPEN_ACTION)){
				setVisibility(View.GONE);
				Joyple.isQuickLoginVisible = false;
				closeReceiver();
			}
			Logger.d("LocalBroadcast to manage the session state was received the action, actionName: %s", action);
		}
	};
	/**
	 * LocalBroadcastManager removes every filter registered for this receiver in one call. Both
	 * the open broadcast and onDetachedFromWindow can reach this method.
	 */
	private void closeReceiver() {
		localBroadcastManager.unregisterReceiver(joypleReceiver);
	}

	private Context mContext;

	private void createView() {
		LayoutInflater layoutInflater  = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(JR.layout("joyple_login"), this, true);

		loginBtnArea   =   (RelativeLayout) findViewById(JR.id("joyple_session_closed_area"));
		quickBtn         =   (RelativeLayout) findViewById(JR.id("joyple_login_guest_area"));
		accountBtn      	=   (RelativeLayout) findViewById(JR.id("joyple_login_account_area"));
		
		// The bar is centered horizontally at the bottom of the parent. Its bottom margin comes
		// from a portrait or a landscape resource.
		RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			mParams.bottomMargin = (int)getResources().getDimension(JR.dimen("gamestart_content_margin_bottom"));
		}else if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mParams.bottomMargin = (int)getResources().getDimension(JR.dimen("gamestart_content_margin_bottom_land"));		
		}
		mParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		loginBtnArea.setLayoutParams(mParams);

		
		quickBtn.setOnClickListener(this);
		accountBtn.setOnClickListener(this);
		
		quickBtnText  =   (TextView)findViewById(JR.id("joyple_login_guest_tv"));
		
		quickBtnText.setText(JR.string("ui_start_guest_btn_title"));
		
		// Registered with the manager for Joyple.getContext(), not mContext. In this class it is
		// removed when a session opens or when the view leaves its window.
		localBroadcastManager = LocalBroadcastManager.getInstance(Joyple.getContext());
		// Each action gets its own IntentFilter on the same receiver, so any one of the five
		// actions triggers onReceive.
		localBroadcastManager.registerReceiver(joypleReceiver, new IntentFilter(JoypleSession.SESSION_ACCESS_ACTION));
		localBroadcastManager.registerReceiver(joypleReceiver, new IntentFilter(JoypleSession.SESSION_OPEN_ACTION));
		localBroadcastManager.registerReceiver(joypleReceiver, new IntentFilter(JoypleSession.SESSION_REISSUED_ACTION));
		localBroadcastManager.registerReceiver(joypleReceiver, new IntentFilter(JoypleSession.SESSION_CLOSED_ACTION));
		localBroadcastManager.registerReceiver(joypleReceiver, new IntentFilter(JoypleSession.SESSION_FAILED_ACTION));
	}

	/**
	 * createView runs inside the constructor, so the receiver is already listening before the view
	 * is attached to a window.
	 */
	public GalvanoQuickLoginView(Context context) {
		super(context);
		mContext = context;
		createView();
	}

	/**
	 * Stops the broadcasts once the view leaves its window, so the receiver does not keep acting
	 * on a view that is no longer shown.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		closeReceiver();
	}

	/**
	 * Both buttons are forwarded to the listener, so setOnGalvanoViewEvent must be called before
	 * they are used.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == quickBtn.getId()){
			mGalvanoViewEventListener.onReceiveEvent(GalvanoViewEventListener.GalvanoViewEvent.QUICK_LOGIN);
		}else if(id == accountBtn.getId()){
			mGalvanoViewEventListener.onReceiveEvent(GalvanoViewEventListener.GalvanoViewEvent.ACCOUNT_LOGIN);
		}

	}

	public void setOnGalvanoViewEvent(GalvanoViewEventListener _listener) {
		mGalvanoViewEventListener = _listener;
	}
}
