/*
 * Builds a view that shows a privacy agreement page in a WebView, with a close button. createView
 * inflates the layout and loads the page with an Authorization header built from the client secret
 * and access token. It also turns on JavaScript, shows a progress indicator while pages load, and
 * sizes the content box by orientation. When the page asks to upload a file, an image picker
 * opens, and the host must pass its result back through onFileChooserResult. The close button
 * sends CLOSE_VIEW to the listener set by setOnGalvanoViewEvent.
 */
package com.galvano.platform.account.ui.view.accounts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.galvano.platform.JR;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleActivityHelper;
import com.galvano.platform.account.internal.JoypleWebClient;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.ui.common.GalvanoViewEventListener;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("deprecation")
public class GalvanoPrivacyAgreementView extends RelativeLayout implements OnClickListener {

	private RelativeLayout privacyAgreementCloseBtn,privacyAgreeContentArea;
	private WebView privacyMoveAgreementWebView;
	private GalvanoViewEventListener mGalvanoViewEventListener;
	private Context mContext;
	private Activity mActivity;

	/**
	 * Holds the page's upload callback from the moment the picker opens until onFileChooserResult
	 * delivers a value. It is null when no upload is pending.
	 */
	private ValueCallback<Uri> fileUploadMessage;

	/**
	 * The context is used for inflating views and reading resources. The activity starts the
	 * picker and backs the web client, so the picker result lands in that activity.
	 */
	public GalvanoPrivacyAgreementView(Context context, Activity act) {
		super(context);
		mContext = context;
		mActivity = act;
		createView();
	}

	private void createView() {
		LayoutInflater layoutInflater  = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(JR.layout("fragment_joyple_privacy_agreement"), this, true);

		privacyAgreeContentArea   =    (RelativeLayout) findViewById(JR.id("privacy_agreement_content_ly"));
		privacyAgreementCloseBtn  =    (RelativeLayout) findViewById(JR.id("privacy_agreement_close_ly"));
		privacyMoveAgreementWebView  =    (WebView) findViewById(JR.id("privacy_agreement_wv"));

		// The keys are passed in this order to Request.createAuthorizationHeaderValues. The
		// resulting header goes with this single loadUrl call, as an extra request header.
		final String headerKeys[] = {
				Joyple.getInstance().getClientSecret(),
				Joyple.getInstance().getAccessToken(),
				"",
				""
		};
		Map<String, String> map = new HashMap<String, String>();
		map.put("Authorization", Request.createAuthorizationHeaderValues(headerKeys));
		privacyMoveAgreementWebView.loadUrl("https://policy.provider.example/transfer/agreement2", map);
		privacyMoveAgreementWebView.clearCache(true);
		privacyMoveAgreementWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		final WebSettings webSettings = privacyMoveAgreementWebView.getSettings();
		// JavaScript and automatic window opening are enabled for the page.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		// The progress indicator is shown on the Joyple singleton when a page starts and hidden
		// when it finishes, so every navigation inside the WebView shows it.
		privacyMoveAgreementWebView.setWebViewClient(new JoypleWebClient(mActivity,new JoypleWebClient.WebEventListener() {
			@Override
			public void onPageStarted() {
				Joyple.getInstance().showProgress(mContext);
			}
			@Override
			public void onPageFinished() {
				Joyple.getInstance().hideProgress();
			}
		}));

		privacyMoveAgreementWebView.setWebChromeClient(new WebChromeClient() {
			// These are not overrides. Older WebView versions call openFileChooser by name. All
			// three signatures go to this one, ignoring acceptType and capture. The chooser result
			// returns to mActivity with request code 15003, and fileUploadMessage holds the page's
			// callback until JoypleActivityHelper hands that result to onFileChooserResult.
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				fileUploadMessage = uploadMsg;
				mActivity.startActivityForResult(Intent.createChooser(i, "Appmaker"), JoypleActivityHelper.UI_WEBVIEW_FILEUPLOAD_REQUEST_CODE);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
				openFileChooser(uploadMsg);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg,String acceptType, String capture) {
				openFileChooser(uploadMsg);
			}

			// Both dialog hooks defer to WebChromeClient, so the page gets the default alert and
			// confirm handling.
			@Override
			public boolean onJsConfirm(WebView view, String url, final String message, JsResult result) {
				return super.onJsConfirm(view, url, message, result);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});

		// The width is the same in both orientations, and only the height resource differs between
		// portrait and landscape.
		RelativeLayout.LayoutParams mParams = null;
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			mParams = new RelativeLayout.LayoutParams(
					(int)getResources().getDimension(JR.dimen("privacy_terms_content_width_layout")),
					(int)getResources().getDimension(JR.dimen("privacy_terms_content_height_layout"))
					);
		}else if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mParams = new RelativeLayout.LayoutParams(
					(int)getResources().getDimension(JR.dimen("privacy_terms_content_width_layout")),
					(int)getResources().getDimension(JR.dimen("privacy_terms_content_land_height_layout"))
					);
		}
		mParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		privacyAgreeContentArea.setLayoutParams(mParams);
		privacyAgreementCloseBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == privacyAgreementCloseBtn.getId()) {
			doCloseView();
		}
	}

	/**
	 * setOnGalvanoViewEvent must be called before the close button can be used.
	 */
	private void doCloseView() {
		mGalvanoViewEventListener.onReceiveEvent(GalvanoViewEventListener.GalvanoViewEvent.CLOSE_VIEW);
	}
	
	

	public void setOnGalvanoViewEvent(GalvanoViewEventListener _listener) {
		mGalvanoViewEventListener = _listener;
	}

	/**
	 * The page gets the picked image, or null when the picker was cancelled, so that it can open
	 * the picker again.
	 */
	public void onFileChooserResult(int resultCode, Intent data) {
		// The callback is delivered at most once and then cleared, so a second result with no new
		// picker request is ignored.
		if (fileUploadMessage != null) {
			fileUploadMessage.onReceiveValue(resultCode == Activity.RESULT_OK && data != null ? data.getData() : null);
			fileUploadMessage = null;
		}
	}
}
