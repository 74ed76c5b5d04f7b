// Stand-in for the Pangle ad SDK's entry point: keeps the application context it is initialised with
// and hands out the one TTAdManager.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdSdk {
	private static TTAdManager manager;
	/** The application context from init: blank ad views are made from it when a loader was handed none. */
	static Context appContext;

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	public static synchronized TTAdManager getAdManager() {
		if (manager == null) {
			manager = new TTAdManager();
		}
		return manager;
	}
}
