// Stand-in for the Pangle ad SDK's entry point: hands out the one TTAdManager.
package com.bytedance.sdk.openadsdk;

public class TTAdSdk {
	private static TTAdManager manager;

	public static synchronized TTAdManager getAdManager() {
		if (manager == null) {
			manager = new TTAdManager();
		}
		return manager;
	}
}
