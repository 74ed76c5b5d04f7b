// Stand-in for the Pangle ad SDK's TTNativeExpressAd: a blank express ad whose view is an empty FrameLayout
// (made from TTAdSdk's application context when the loader was handed no context).
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.dislike.TTDislikeDialogAbstract;

import java.util.ArrayList;
import java.util.List;

public class TTNativeExpressAd {
	/** A landing-page ad, not a download (TTAdConstant.INTERACTION_TYPE_DOWNLOAD). */
	private static final int INTERACTION_TYPE_LANDING_PAGE = 3;
	private final View view;
	private ExpressAdInteractionListener listener;

	TTNativeExpressAd(Context context) {
		view = new FrameLayout(context != null ? context : TTAdSdk.appContext);
	}

	public interface ExpressAdInteractionListener {
		void onAdClicked(View view, int type);

		void onAdShow(View view, int type);

		void onRenderFail(View view, String msg, int code);

		void onRenderSuccess(View view, float width, float height);
	}

	public interface AdInteractionListener extends ExpressAdInteractionListener {
		void onAdDismiss();
	}

	public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
		this.listener = listener;
	}

	public void setSlideIntervalTime(int ms) {
	}

	public void render() {
		if (listener != null) {
			listener.onRenderSuccess(view, 0, 0);
		}
	}

	/** Shows the blank interstitial: reports it shown, then dismissed. */
	public void showInteractionExpressAd(Activity activity) {
		if (listener != null) {
			listener.onAdShow(view, INTERACTION_TYPE_LANDING_PAGE);
			if (listener instanceof AdInteractionListener) {
				((AdInteractionListener) listener).onAdDismiss();
			}
		}
	}

	public int getInteractionType() {
		return INTERACTION_TYPE_LANDING_PAGE;
	}

	public void setDownloadListener(TTAppDownloadListener listener) {
	}

	public List<FilterWord> getFilterWords() {
		return new ArrayList<>();
	}

	public void setDislikeDialog(TTDislikeDialogAbstract dialog) {
	}

	public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
	}

	public void destroy() {
		listener = null;
	}
}
