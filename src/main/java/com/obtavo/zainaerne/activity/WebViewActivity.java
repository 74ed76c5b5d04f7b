/*
 * Opens the URL from the `homepage` extra in an in-app WebView with JavaScript on, titled after
 * the `homepagetype` extra.
 */
package com.obtavo.zainaerne.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtavo.zainaerne.R;

/** Shows the page of extra `homepage`; extra `homepagetype` names it in the title. */
public class WebViewActivity extends Activity {
	private static final String TAG = "WebViewActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("homepage");
		String type = getIntent().getStringExtra("homepagetype");
		Log.i(TAG, "onCreate " + type + ": " + url);
		// An unknown or missing type keeps the activity's default title.
		if ("houtaiguide".equals(type))
			setTitle(R.string.ui_web_houtaiguide);
		else if ("servicepolicy".equals(type))
			setTitle(R.string.ui_web_servicepolicy);
		else if ("privacy".equals(type))
			setTitle(R.string.ui_web_privacy);
		setContentView(R.layout.ui_webview);
		WebView webView = (WebView) findViewById(R.id.ui_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient()); // links open in this view
		// With no URL the view stays blank.
		if (url != null)
			webView.loadUrl(url);
	}
}
