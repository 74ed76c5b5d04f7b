/*
 * Shows the in-app user guide. A retained fragment loads the guide URL held by LocApplication into
 * a WebView and keeps every link the page follows inside that same view, with caching, DOM storage
 * and zoom turned on.
 */
package com.obtavo.zainaerne.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtavo.zainaerne.R;
import com.obtavo.zainaerne.activity.LocApplication;
import com.obtavo.zainaerne.activity.MapShowActivity;

public class HowtoFragment extends Fragment {
	
	MapShowActivity mapAct;
	LocApplication myApp;
	private WebView webView;

	public HowtoFragment() {
		this(R.color.white);
	}

	public HowtoFragment(int color) {
		// Retains the instance across configuration changes, while onCreateView still runs for
		// each new view hierarchy.
		setRetainInstance(true);
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.howto_view, container, false);
		webView = (WebView)view.findViewById(R.id.webView);
		
		// The host must be MapShowActivity, and its Application a LocApplication, or these casts
		// throw.
		mapAct = (MapShowActivity) this.getActivity();
		myApp = (LocApplication)mapAct.getApplication();
		
		String urlString = myApp.getandroid_userguideurl();

		webView = (WebView) view.findViewById(R.id.webView);
		webView.loadUrl(urlString);
		   // Make sure links really are handled within the app.
	    final WebViewClient webViewClient = new WebViewClient() {
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            // Returning true after loading the URL in the same view stops the system from
	            // passing the link to another app.
	            view.loadUrl(url);
	            return true;
	        }
	    };
	    webView.setWebViewClient(webViewClient);
	    
	    WebSettings webSettings = webView.getSettings();
	    webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);//设置缓冲
        
        //开启Dom storage API功能
        webSettings.setDomStorageEnabled(true);
        //开启数据库
        webSettings.setDatabaseEnabled(true);
        // App cache files go in a webcache folder under the app's private files directory.
        String cacheDirPath = getActivity().getFilesDir().getAbsolutePath()+"/webcache/";
        
        webSettings.setAppCacheEnabled(true);//设置WebView H5缓存
        webSettings.setAppCachePath(cacheDirPath);
        
        // Wide viewport with overview mode scales the page to the screen width, and the zoom
        // settings let the user enlarge it.
        webSettings.setUseWideViewPort(true);  
        webSettings.setLoadWithOverviewMode(true);	
        
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(true);

	    return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outstate){
		super.onSaveInstanceState(outstate);
	}

}
