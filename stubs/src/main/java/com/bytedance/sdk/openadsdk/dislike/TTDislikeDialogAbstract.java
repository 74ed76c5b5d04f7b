// Stand-in for the Pangle ad SDK's TTDislikeDialogAbstract: the base of a custom dislike dialog, showing its layout.
package com.bytedance.sdk.openadsdk.dislike;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

public abstract class TTDislikeDialogAbstract extends Dialog {
	public TTDislikeDialogAbstract(Context context) {
		super(context);
	}

	public TTDislikeDialogAbstract(Context context, int theme) {
		super(context, theme);
	}

	public abstract int getLayoutId();

	public abstract int[] getTTDislikeListViewIds();

	public abstract ViewGroup.LayoutParams getLayoutParams();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getLayoutParams() != null) {
			setContentView(getLayoutInflater().inflate(getLayoutId(), null), getLayoutParams());
		} else {
			setContentView(getLayoutId());
		}
	}
}
