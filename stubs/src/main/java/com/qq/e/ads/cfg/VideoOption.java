// Stand-in for Tencent GDT's VideoOption: video play settings, kept.
package com.qq.e.ads.cfg;

public class VideoOption {
	private final int autoPlayPolicy;

	private VideoOption(Builder b) {
		autoPlayPolicy = b.autoPlayPolicy;
	}

	public int getAutoPlayPolicy() {
		return autoPlayPolicy;
	}

	public static final class AutoPlayPolicy {
		public static final int WIFI = 0;
		public static final int ALWAYS = 1;
		public static final int NEVER = 2;
	}

	public static final class Builder {
		private int autoPlayPolicy = AutoPlayPolicy.ALWAYS;

		/**
		 * The muted flags are dropped here, unlike GDT, where they set whether the video plays
		 * muted.
		 */
		public Builder setAutoPlayMuted(boolean muted) {
			return this;
		}

		public Builder setAutoPlayPolicy(int policy) {
			autoPlayPolicy = policy;
			return this;
		}

		public Builder setDetailPageMuted(boolean muted) {
			return this;
		}

		public VideoOption build() {
			return new VideoOption(this);
		}
	}
}
