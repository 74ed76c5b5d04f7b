// Stand-in for the Pangle ad SDK's AdSlot: the ad request; keeps the position id and the reward.
package com.bytedance.sdk.openadsdk;

public class AdSlot {
	final String codeId;
	final String rewardName;
	final int rewardAmount;

	private AdSlot(Builder b) {
		codeId = b.codeId;
		rewardName = b.rewardName;
		rewardAmount = b.rewardAmount;
	}

	public static class Builder {
		private String codeId;
		private String rewardName;
		private int rewardAmount;

		public Builder setCodeId(String codeId) {
			this.codeId = codeId;
			return this;
		}

		/**
		 * This and the later setters that only return this drop their argument here; Pangle's
		 * builder puts each into the request.
		 */
		public Builder setExpressViewAcceptedSize(float widthDp, float heightDp) {
			return this;
		}

		public Builder setImageAcceptedSize(int width, int height) {
			return this;
		}

		public Builder setSupportDeepLink(boolean support) {
			return this;
		}

		public Builder setOrientation(int orientation) {
			return this;
		}

		public Builder setAdCount(int count) {
			return this;
		}

		public Builder setRewardName(String name) {
			rewardName = name;
			return this;
		}

		public Builder setRewardAmount(int amount) {
			rewardAmount = amount;
			return this;
		}

		public Builder setUserID(String userId) {
			return this;
		}

		public Builder setMediaExtra(String extra) {
			return this;
		}

		public AdSlot build() {
			return new AdSlot(this);
		}
	}
}
