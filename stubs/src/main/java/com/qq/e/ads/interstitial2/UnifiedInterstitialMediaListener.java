// Stand-in for Tencent GDT's interstitial video listener (blank ads are pictures, so it is never called).
package com.qq.e.ads.interstitial2;

import com.qq.e.comm.util.AdError;

public interface UnifiedInterstitialMediaListener {
	void onVideoInit();

	void onVideoLoading();

	void onVideoReady(long videoDuration);

	void onVideoStart();

	void onVideoPause();

	void onVideoComplete();

	void onVideoError(AdError error);

	void onVideoPageOpen();

	void onVideoPageClose();
}
