// Stand-in for Tencent GDT's UnifiedBannerView: an empty view; loading answers at once with a blank ad.
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

public class UnifiedBannerView extends FrameLayout {
	private static final String TAG = "UnifiedBannerView";
	private final String posId;
	private UnifiedBannerADListener listener;

	public UnifiedBannerView(Activity activity, String appId, String posId, UnifiedBannerADListener listener) {
		super(activity);
		this.posId = posId;
		this.listener = listener;
	}

	public void setRefresh(int seconds) {
	}

	public void loadAD() {
		Log.i(TAG, "loadAD " + posId);
		if (listener != null) {
			listener.onADReceive();
			listener.onADExposure();
		}
	}

	public void destroy() {
		listener = null;
	}
}
