// Stand-in for the Pangle ad SDK's TTAdNative: every load answers at once with one blank ad; nothing is fetched.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.List;

public class TTAdNative {
	private static final String TAG = "TTAdNative";
	private final Context context;

	TTAdNative(Context context) {
		this.context = context;
	}

	public interface NativeExpressAdListener {
		void onError(int code, String message);

		void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
	}

	public interface FullScreenVideoAdListener {
		void onError(int code, String message);

		void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

		void onFullScreenVideoCached();
	}

	public interface RewardVideoAdListener {
		void onError(int code, String message);

		void onRewardVideoAdLoad(TTRewardVideoAd ad);

		void onRewardVideoCached();
	}

	/**
	 * As with every load here, calls back at once with one blank ad, never onError; Pangle fetches
	 * ads and answers later, possibly with an error.
	 */
	public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
		Log.i(TAG, "loadBannerExpressAd " + slot.codeId);
		listener.onNativeExpressAdLoad(Collections.singletonList(new TTNativeExpressAd(context)));
	}

	public void loadInteractionExpressAd(AdSlot slot, NativeExpressAdListener listener) {
		Log.i(TAG, "loadInteractionExpressAd " + slot.codeId);
		listener.onNativeExpressAdLoad(Collections.singletonList(new TTNativeExpressAd(context)));
	}

	public void loadFullScreenVideoAd(AdSlot slot, FullScreenVideoAdListener listener) {
		Log.i(TAG, "loadFullScreenVideoAd " + slot.codeId);
		listener.onFullScreenVideoAdLoad(new TTFullScreenVideoAd());
		listener.onFullScreenVideoCached();
	}

	public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
		Log.i(TAG, "loadRewardVideoAd " + slot.codeId);
		listener.onRewardVideoAdLoad(new TTRewardVideoAd(slot));
		listener.onRewardVideoCached();
	}
}
