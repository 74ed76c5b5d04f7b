// Stand-in for Tencent GDT's UnifiedInterstitialAD: loads a blank picture ad at once; showing reports opened, exposed and closed.
package com.qq.e.ads.interstitial2;

import android.app.Activity;
import android.util.Log;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.constants.AdPatternType;

public class UnifiedInterstitialAD {
	private static final String TAG = "UnifiedInterstitialAD";
	private final String posId;
	private UnifiedInterstitialADListener listener;

	public UnifiedInterstitialAD(Activity activity, String appId, String posId, UnifiedInterstitialADListener listener) {
		this(activity, posId, listener);
	}

	public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
		this.posId = posId;
		this.listener = listener;
	}

	public void loadAD() {
		Log.i(TAG, "loadAD " + posId);
		if (listener != null) {
			listener.onADReceive();
		}
	}

	/**
	 * GDT shows the ad and reports it closed only when the user dismisses it, but this fires all
	 * three callbacks at once.
	 */
	public void showAsPopupWindow() {
		if (listener != null) {
			listener.onADOpened();
			listener.onADExposure();
			listener.onADClosed();
		}
	}

	public int getAdPatternType() {
		return AdPatternType.NATIVE_2IMAGE_2TEXT;
	}

	public void setMediaListener(UnifiedInterstitialMediaListener mediaListener) {
	}

	public void setVideoOption(VideoOption option) {
	}

	public void setVideoPlayPolicy(int policy) {
	}

	public int getECPM() {
		return -1;
	}

	public String getECPMLevel() {
		return null;
	}

	public void close() {
	}

	public void destroy() {
		listener = null;
	}
}
