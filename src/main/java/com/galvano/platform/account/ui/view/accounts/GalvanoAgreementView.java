/*
 * Shows three consent rows, for private terms, mobile terms and privacy move, and completes
 * agreement once all three are checked. Tapping a row flips its flag, resizes the row and plays
 * the shared agree or cancel animation. When the animation ends, its listener brings every row's
 * images in line with the flags. When all three flags are set, doAgreement stores the consents and
 * sends SUCCESS_AGREEMENT. The detail buttons open the policy pages in a viewer or, for privacy
 * move, hand an event to the listener, which must be set through setOnGalvanoViewEvent first.
 */
package com.galvano.platform.account.ui.view.accounts;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galvano.platform.JR;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.internal.JoypleSharedPreferenceManager;
import com.galvano.platform.account.ui.common.GalvanoViewEventListener;
import com.galvano.platform.account.ui.common.GalvanoViewEventListener.GalvanoViewEvent;

public class GalvanoAgreementView extends RelativeLayout implements View.OnClickListener {

	/**
	 * Context used for inflation, animations and starting viewer activities.
	 */
	private Context mContext;
	private RelativeLayout termsContentArea;
	private GalvanoViewEventListener mGalvanoViewEventListener;

	/**
	 * The detail buttons for private and mobile terms open this host joined with the path below.
	 */
	private static final String POLICY_HOST = "http://policy.example";
	private static final String PRIVATE_TERMS_URI = "/privacy";
	private static final String MOBILE_TERMS_URI = "/provision";	

	private RelativeLayout privateTermsAddBtn;
	private RelativeLayout privateTermsBtn;
	private ImageView privateTermAgreeIv;
	private ImageView privateTermAgreeClieckedIv;

	private RelativeLayout mobileTermsAddBtn;
	private RelativeLayout mobileTermsBtn;
	private ImageView mobileTermsAgreeIv;
	private ImageView mobileTermsAgreeClieckedIv;
	
	private RelativeLayout privacyMoveTermsAddBtn;
	private RelativeLayout privacyMoveTermsBtn;
	private ImageView privacyMoveTermsAgreeIv;
	private ImageView privacyMoveTermsAgreeClieckedIv;
	
	/**
	 * Written only by onClick; the animation listeners read them when an animation ends, so the
	 * images follow the flags as they stand then, not at tap time.
	 */
	private boolean isPrivateCheck;
	private boolean isMobileCheck;
	private boolean isPrivacyMoveCheck;
	
	/**
	 * One agree and one cancel animation serve all three rows, so each end listener updates every
	 * row rather than only the tapped one.
	 */
	private Animation agreeAni;
	private Animation cancelAni;	
	
	public GalvanoAgreementView(Context context) {
		super(context);

		mContext = context;
		
		createView();
		
	}

	private void createView() {

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates into this view itself, so the ids below are found among its children.
		inflater.inflate(JR.layout("fragment_joyple_agreement"), this, true);

		termsContentArea = (RelativeLayout) findViewById(JR.id("agreement_content_ly"));

		privateTermsAddBtn	= (RelativeLayout) findViewById(JR.id("private_terms_add_ly"));
		privateTermsBtn		= (RelativeLayout) findViewById(JR.id("private_terms_ly"));
		privateTermAgreeIv	= (ImageView) findViewById(JR.id("private_terms_agree_iv"));
		privateTermAgreeClieckedIv = (ImageView) findViewById(JR.id("private_terms_agree_clicked_iv"));

		mobileTermsAddBtn	= (RelativeLayout) findViewById(JR.id("mobile_terms_add_ly"));
		mobileTermsBtn		= (RelativeLayout) findViewById(JR.id("mobile_terms_ly"));
		mobileTermsAgreeIv	= (ImageView) findViewById(JR.id("mobile_terms_agree_iv"));
		mobileTermsAgreeClieckedIv = (ImageView) findViewById(JR.id("mobile_terms_agree_clicked_iv"));
		
		privacyMoveTermsAddBtn	= (RelativeLayout) findViewById(JR.id("privacy_move_terms_add_ly"));
		privacyMoveTermsBtn		= (RelativeLayout) findViewById(JR.id("privacy_move_terms_ly"));
		privacyMoveTermsAgreeIv	= (ImageView) findViewById(JR.id("privacy_move_terms_agree_iv"));
		privacyMoveTermsAgreeClieckedIv = (ImageView) findViewById(JR.id("privacy_move_terms_agree_clicked_iv"));

		// The content area gets a fixed width and a bottom margin chosen by orientation; for any
		// orientation other than portrait or landscape the margin stays 0.
		int width = (int)getResources().getDimension(JR.dimen("terms_content_layout"));
		int bottom_margin = 0;
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
		
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			bottom_margin = (int)getResources().getDimension(JR.dimen("terms_content_margin_bottom"));
			lp.bottomMargin	= bottom_margin;
		}else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			bottom_margin = (int)getResources().getDimension(JR.dimen("terms_content_margin_bottom_land"));
			lp.bottomMargin	= bottom_margin;
		}
		
		// Anchors the content area at the bottom centre of this layout.
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		termsContentArea.setLayoutParams(lp);

		agreeAni = AnimationUtils.loadAnimation(mContext, JR.anim("terms_agreement"));
		agreeAni.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation arg0) {}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {}
			
			@Override
			public void onAnimationEnd(Animation arg0) {				
				// Shows the clicked image for every checked row, including rows checked earlier.
				if(isPrivateCheck == true) {
					privateTermAgreeIv.setVisibility(View.GONE);
					privateTermAgreeClieckedIv.setVisibility(View.VISIBLE);
				}

				if(isMobileCheck) {
					mobileTermsAgreeIv.setVisibility(View.GONE);
					mobileTermsAgreeClieckedIv.setVisibility(View.VISIBLE);					
				}
				
				if(isPrivacyMoveCheck) {
					privacyMoveTermsAgreeIv.setVisibility(View.GONE);
					privacyMoveTermsAgreeClieckedIv.setVisibility(View.VISIBLE);
				}
				
				// Agreement completes at the end of the animation, not on the tap that checks the
				// third row.
				if(isPrivateCheck&&isMobileCheck&&isPrivacyMoveCheck) {
					doAgreement();
				}
			}
		});
		
		cancelAni = AnimationUtils.loadAnimation(mContext, JR.anim("terms_cancel"));
		cancelAni.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation arg0) {}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				// Shows the unchecked image for every row whose flag is off.
				if(isPrivateCheck == false) {
					privateTermAgreeIv.setVisibility(View.VISIBLE);
					privateTermAgreeClieckedIv.setVisibility(View.GONE);
				}
				
				if(isMobileCheck == false) {
					mobileTermsAgreeIv.setVisibility(View.VISIBLE);
					mobileTermsAgreeClieckedIv.setVisibility(View.GONE);
				}
				if(isPrivacyMoveCheck == false) {
					privacyMoveTermsAgreeIv.setVisibility(View.VISIBLE);	
					privacyMoveTermsAgreeClieckedIv.setVisibility(View.GONE);					
				}
				
				// Same all-three test as the agree listener, so a cancel animation that ends after
				// the flags are all set again still completes the agreement.
				if(isPrivateCheck&&isMobileCheck&&isPrivacyMoveCheck) {
					doAgreement();
				}
			}
		});

		// Six click targets; onClick tells them apart by view id.
		privateTermsAddBtn.setOnClickListener(this);
		mobileTermsAddBtn.setOnClickListener(this);
		privacyMoveTermsAddBtn.setOnClickListener(this);
		privateTermsBtn.setOnClickListener(this);
		mobileTermsBtn.setOnClickListener(this);
		privacyMoveTermsBtn.setOnClickListener(this);

	}
	
	/**
	 * The listener must be set through setOnGalvanoViewEvent before all three rows can be checked.
	 * Push-marketing consent is stored as true along with the others; this view has no separate
	 * toggle for it.
	 */
	private void doAgreement(){			
		
		/**
		 * 동의 여부 저장
		 */
		JoypleSharedPreferenceManager.setAgreementStatus(Joyple.getContext(), true);
		JoypleSharedPreferenceManager.setAgreementPushMarketing(Joyple.getContext(), true);
		JoypleSharedPreferenceManager.setAgreementPrivacyMove(Joyple.getContext(), true);
		
		// Sent only after all three preferences are written.
		mGalvanoViewEventListener.onReceiveEvent(GalvanoViewEvent.SUCCESS_AGREEMENT);
	}

	/**
	 * A tap on a check row flips its flag first and then replaces the row's layout params: checked
	 * rows stretch to MATCH_PARENT and unchecked ones shrink to WRAP_CONTENT. New params carry no
	 * rules, so each branch re-adds the top margin, BELOW the row above and ALIGN_PARENT_LEFT. The
	 * private row gets no rules and stays at the top.
	 */
	public void onClick(View v) {
		int viewId = v.getId();

		if(viewId== privateTermsBtn.getId()) {
			if(isPrivateCheck==true){
				isPrivateCheck=false;						
				LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				
				privateTermsBtn.setLayoutParams(lp);
				// Animates the image currently shown: the clicked image when unchecking, the plain
				// one when checking.
				privateTermAgreeClieckedIv.startAnimation(cancelAni);				
			} else {
				isPrivateCheck=true;			
				LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);				
				
				privateTermsBtn.setLayoutParams(lp);					
				privateTermAgreeIv.startAnimation(agreeAni);
			}

		} else if(viewId == mobileTermsBtn.getId()) {
			if(isMobileCheck==true) {
				isMobileCheck=false;
				LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.topMargin = (int)getResources().getDimension(JR.dimen("normal_padding"));
				// Keeps the mobile row under the private row; the privacy-move row sits under the
				// mobile row in the same way.
				lp.addRule(RelativeLayout.BELOW, privateTermsBtn.getId());
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				
				mobileTermsBtn.setLayoutParams(lp);				
				mobileTermsAgreeClieckedIv.startAnimation(cancelAni);
			} else {
				isMobileCheck=true;
				LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				lp.topMargin = (int)getResources().getDimension(JR.dimen("normal_padding"));
				lp.addRule(RelativeLayout.BELOW, privateTermsBtn.getId());
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				
				mobileTermsBtn.setLayoutParams(lp);					
				mobileTermsAgreeIv.startAnimation(agreeAni);
			}
		}else if(viewId == privacyMoveTermsBtn.getId()) {
			if(isPrivacyMoveCheck==true) {
				isPrivacyMoveCheck=false;
				LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.topMargin = (int)getResources().getDimension(JR.dimen("normal_padding"));
				lp.addRule(RelativeLayout.BELOW, mobileTermsBtn.getId());
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				
				privacyMoveTermsBtn.setLayoutParams(lp);				
				privacyMoveTermsAgreeClieckedIv.startAnimation(cancelAni);
			} else {
				isPrivacyMoveCheck=true;
				LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				lp.topMargin = (int)getResources().getDimension(JR.dimen("normal_padding"));
				lp.addRule(RelativeLayout.BELOW, mobileTermsBtn.getId());
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				
				privacyMoveTermsBtn.setLayoutParams(lp);					
				privacyMoveTermsAgreeIv.startAnimation(agreeAni);
			}
		}else if (viewId == privateTermsAddBtn.getId()) {
			
			// Opens the policy page in whatever activity handles viewing a URI.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(POLICY_HOST + PRIVATE_TERMS_URI));

			mContext.startActivity(intent);

		} else if (viewId == mobileTermsAddBtn.getId()) {
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(POLICY_HOST + MOBILE_TERMS_URI));

			mContext.startActivity(intent);
			
		} else if (viewId == privacyMoveTermsAddBtn.getId()) {
			// Privacy-move details are left to the listener instead of a viewer.
			mGalvanoViewEventListener.onReceiveEvent(GalvanoViewEvent.DETAIL_PRIVACY_MOVE_AGREEMENT);
		}

	}

	/**
	 * Must be set before the privacy-move detail tap or full agreement, since both call the
	 * listener.
	 */
	public void setOnGalvanoViewEvent(GalvanoViewEventListener listener) {
		mGalvanoViewEventListener = listener;
	}
}
