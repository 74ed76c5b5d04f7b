// Stand-in for the Pangle ad SDK's TTAdDislike: the callback of the default dislike dialog.
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {
	interface DislikeInteractionCallback {
		void onSelected(int position, String value);

		void onCancel();

		void onRefuse();
	}
}
