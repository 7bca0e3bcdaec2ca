package com.galvano.platform.account.ui.view.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvano.platform.JR;
import com.galvano.platform.account.ui.common.GalvanoViewEventListener;

/**
 * Alert with cancel and confirm buttons; each click is passed on as an event to the listener given
 * to setOnGalvanoViewEvent.
 */
public class GalvanoDuplicationAccountAlertView extends RelativeLayout implements View.OnClickListener{

	private Context mContext;
	private RelativeLayout cancelBtn;
	private RelativeLayout confirmBtn;
	private GalvanoViewEventListener mGalvanoViewEventListener;
	
	public GalvanoDuplicationAccountAlertView(Context context) {
		super(context);
		mContext = context;
		createView();
	}

	private void createView() {
		 LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 // The layout is attached to this view, so the findViewById calls below can find both
		 // buttons.
		 inflater.inflate(JR.layout("joyple_duplication_account_alert"), this, true);
		 
		 cancelBtn = (RelativeLayout)findViewById(JR.id("duplication_alert_cancel_ly"));
		 confirmBtn = (RelativeLayout)findViewById(JR.id("duplication_alert_confirm_ly"));
		
		 cancelBtn.setOnClickListener(this);
		 confirmBtn.setOnClickListener(this);
		
	}
	
	/**
	 * The listener is only set by setOnGalvanoViewEvent, so it must be set before either button is
	 * clicked.
	 */
	private void doCancel() {
		mGalvanoViewEventListener.onReceiveEvent(GalvanoViewEventListener.GalvanoViewEvent.DUPLICATION_ACCOUNT_CANCEL);
	}
	
	private void doConfirm() {
		mGalvanoViewEventListener.onReceiveEvent(GalvanoViewEventListener.GalvanoViewEvent.DUPLICATION_ACCOUNT_SELECT);
	}
	
	@Override
	public void onClick(View v) {
		int view_id = v.getId();
		
		if(view_id == confirmBtn.getId()) {
			doConfirm();
			
		} else if(view_id == cancelBtn.getId()) {
			doCancel();
		}
	}

	public void setOnGalvanoViewEvent(GalvanoViewEventListener aListener) {
		mGalvanoViewEventListener = aListener;
	}
}
