// Stand-in for the Pangle ad SDK's TTRewardVideoAd: a blank video that reports shown, complete, reward verified and closed.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public class TTRewardVideoAd {
	private final AdSlot slot;
	private RewardAdInteractionListener listener;

	TTRewardVideoAd(AdSlot slot) {
		this.slot = slot;
	}

	public interface RewardAdInteractionListener {
		void onAdShow();

		void onAdVideoBarClick();

		void onAdClose();

		void onVideoComplete();

		void onVideoError();

		void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

		void onSkippedVideo();
	}

	public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
		this.listener = listener;
	}

	public void setDownloadListener(TTAppDownloadListener listener) {
	}

	/**
	 * Grants the slot's reward at once, showing nothing; Pangle plays the video and can withhold
	 * it.
	 */
	public void showRewardVideoAd(Activity activity, TTAdConstant.RitScenes scene, String customScene) {
		if (listener != null) {
			listener.onAdShow();
			listener.onVideoComplete();
			listener.onRewardVerify(true, slot.rewardAmount, slot.rewardName, 0, null);
			listener.onAdClose();
		}
	}
}
