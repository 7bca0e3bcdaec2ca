/*
 * Base activity for the account screens: it shows fragments one at a time in a single container
 * and logs session broadcasts. onCreate drops the title bar, then initialize caches the
 * application context, the shared resources and the fragment manager, and registers a receiver
 * that onDestroy unregisters. setContentView records the id of the layout's root view, and
 * showFragment and switchFragments place fragments into that id, so a subclass must call
 * setContentView before it shows any fragment. openLoginLayer passes the status callback stored by
 * setStatuCallback to the login fragment. Each lifecycle override calls super first and then only
 * logs.
 */
package com.galvano.platform.account.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.galvano.android.utils.DeviceUtilsManager;
import com.galvano.platform.JR;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.internal.JoypleSharedPreferenceManager;
import com.galvano.platform.account.internal.Logger;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.BaseFragmentSupport;
import com.galvano.platform.account.ui.view.accounts.GalvanoLoginAccountFragment;
import com.galvano.platform.account.ui.view.accounts.JoypleClickWrapFragment;

public class JoypleActivity extends FragmentActivity implements
		BaseFragmentSupport {

	protected Context context;
	protected String TAG = this.getClass().getCanonicalName()+":";

	/**
	 * Static, so it is shared by every instance; initialize fills it only when it is still null.
	 */
	static protected Resources res;

	protected LocalBroadcastManager localBroadcastManager;

    /**
     * The receiver only logs the action name. Session changes do not change this activity's state.
     */
    protected BroadcastReceiver joypleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.d("LocalBroadcast to manage the session state was received the action, actionName: %s",intent.getAction());
		}
	};

	protected FragmentManager fragmentManager;
	/**
	 * This stays 0 until setContentView runs. Fragment transactions use it as the container id.
	 */
	protected int contentViewId;
	
	/**
	 * This may still be null if setStatuCallback was never called. openLoginLayer passes it on
	 * unchanged.
	 */
	protected JoypleSession.JoypleStatusCallback authorizationCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		initialize();
		
		Logger.v(TAG+"%s", "onCreate, bundle:" + savedInstanceState);
	}

	private void initialize() {
		if (context == null) {
			context = this.getApplicationContext();
		}

		if (res == null) {
			res = getResources();
		}

		fragmentManager = getSupportFragmentManager();

		// The guard keeps a second initialize call from registering the same receiver twice; all
		// five session actions go to one receiver, which only logs them, until onDestroy.
		if (localBroadcastManager == null) {
			localBroadcastManager = LocalBroadcastManager.getInstance(this);
			localBroadcastManager.registerReceiver(joypleReceiver, new IntentFilter(
					JoypleSession.SESSION_ACCESS_ACTION));
			localBroadcastManager.registerReceiver(joypleReceiver, new IntentFilter(
					JoypleSession.SESSION_OPEN_ACTION));
			localBroadcastManager.registerReceiver(joypleReceiver, new IntentFilter(
					JoypleSession.SESSION_REISSUED_ACTION));
			localBroadcastManager.registerReceiver(joypleReceiver, new IntentFilter(
					JoypleSession.SESSION_CLOSED_ACTION));
			localBroadcastManager.registerReceiver(joypleReceiver, new IntentFilter(
					JoypleSession.SESSION_FAILED_ACTION));
		}
	}

	public void setStatuCallback(JoypleSession.JoypleStatusCallback callback) {
		this.authorizationCallback = callback;
	}

	public JoypleSession.JoypleStatusCallback getStatusCallback() {
		return authorizationCallback;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		localBroadcastManager.unregisterReceiver(joypleReceiver);
		
		Logger.v(TAG+"%s", "onDestroy");
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		Logger.v(TAG+"%s", "onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		Logger.v(TAG+"%s", "onStop");
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		Logger.v(TAG+"%s", "onPause");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		Logger.v(TAG+"%s", "onRestart");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		Logger.v(TAG+"%s", "onRestoreInstanceState:" + savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Logger.v(TAG+"%s", "onResume");
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		
		Logger.v(TAG+"%s", "onResumeFragments");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		Logger.v(TAG+"onSaveInstanceState:%s", outState);
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		
		Logger.v(TAG+"%s", "onAttachFragment");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Logger.v(TAG+"%s", "onBackPressed");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		
		Logger.v(TAG+"onActivityResult, requestCode:%d resultCode:%d intentData:%s", requestCode, resultCode, (data==null)?"NULL":data.toString());
	}

	@Override
	public void startActivityFromFragment(Fragment fragment, Intent intent,
			int requestCode) {
		super.startActivityFromFragment(fragment, intent, requestCode);
		
		Logger.v(TAG+"%s", "startActivityFromFragment");
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);

		// A second, detached copy of the layout is inflated only to read its root id. If the root
		// has no id, the value is View.NO_ID (-1), and later replace calls have no valid
		// container.
		contentViewId = View.inflate(context, layoutResID, null).getId();
		
		Logger.v(TAG+"%s", "setContentView, viewId:"+contentViewId);
	}

	@Override
	public void showFragment(BaseFragment fragment) {
		// The default adds the transaction to the back stack and uses no animation.
		showFragment(fragment, true /*isAddedToBackStack*/);
	}

	protected void showFragment(BaseFragment fragment,
			boolean isAddedToBackStack) {
		showFragment(fragment, isAddedToBackStack, false /*isHoneyCombTransisionEnabled*/);
	}
	
	protected void showFragment(BaseFragment fragment, boolean isAddedToBackStack, boolean isHoneyCombTransisionEnabled) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (isAddedToBackStack)
			transaction.addToBackStack(null);
		if (isHoneyCombTransisionEnabled)
			setCustomizedAnimations(transaction);

		// The tag is the name of the fragment type enum constant, so a fragment can be found by
		// its type name after it is committed.
		transaction.replace(contentViewId, fragment, fragment.getFragmentType()
				.name());
		transaction.commit();

		Logger.d(TAG+"showFragment, fragmentId:%s", fragment.getFragmentType());
	}

    private void setCustomizedAnimations(FragmentTransaction transaction) {
    	// On devices where SUPPORTS_HONEYCOMB is false, the transaction goes ahead without
    	// animation. The animation ids are looked up by resource name through JR.
    	if(DeviceUtilsManager.SUPPORTS_HONEYCOMB)
    		transaction.setCustomAnimations(JR.anim("fragment_slide_show"),
				 		 	 	 	 	JR.anim("fragment_slide_hide"));
	}

	@Override
	public void removeFragment(BaseFragment fragment) {
		// No back stack entry is added, so a back press does not restore the removed fragment.
		FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(fragment);
        transaction.commit();
        
        Logger.d(TAG+"removeFragment, fragmentId:%s", fragment.getFragmentType());
	}

	@Override
	public void switchFragments(BaseFragment currentFragment, BaseFragment newFragment) {
		
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Both the remove and the replace are recorded in one back stack entry, so a single
		// popFragment reverses them together.
		transaction.addToBackStack(null);

		transaction.remove(currentFragment);
		transaction.replace(contentViewId, newFragment,	newFragment.getFragmentType().name());
		transaction.commit();
		
		Logger.d(TAG+"switchFragments, currentFragment:%s - newFragment:%s", currentFragment.getFragmentType(), newFragment.getFragmentType());
	}

	@Override
	public void popFragment() {
		// This pops only the top transaction added by showFragment or switchFragments. A
		// transaction committed without addToBackStack cannot be popped.
		fragmentManager.popBackStack();
	}
	
	/**
	 * Flag 0 asks for the keyboard without forcing it open.
	 */
	protected void showSoftkeyboard(View view) {
		((InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
	}
	
	protected void hideSoftKeyboard(View view){
		InputMethodManager imm =  (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window token comes from the given view, so that view must be attached to a window.
		// HIDE_NOT_ALWAYS leaves a keyboard open if it was forced open.
		imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
	}
	
	protected void openLoginLayer(){
		// The login fragment is added to the back stack, and the slide animations are used where
		// supported.
		showFragment(GalvanoLoginAccountFragment.newInstance(authorizationCallback), true, true);
	}
	
	protected void openClickWrapLayer(){
		// The layer is shown only when no agreement is stored and the welcome UI status is false.
		// For example, agreement false and welcome false give true && true, so the layer shows. If
		// either flag is true, nothing happens.
		boolean isShowLayer = !JoypleSharedPreferenceManager.getAgreementStatus(context) && !Joyple.getInstance().isWelcomeUIStatus();

		if(isShowLayer)
			showFragment(JoypleClickWrapFragment.newInstance(), false);
	}
}
