package com.obtavo.zainaerne.activity;

import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;

/** Holder of the Pangle (穿山甲) ad manager. */
public class TTAdManagerHolder {

	public static TTAdManager get() {
		return TTAdSdk.getAdManager();
	}
}
