// Stand-in for Huawei AGConnect's services config: "a/b_c" is read from the app's string resource "agconnect_a_b_c".
package com.huawei.agconnect.config;

import android.content.Context;

public class AGConnectServicesConfig {
	private final Context context;

	private AGConnectServicesConfig(Context context) {
		this.context = context;
	}

	public static AGConnectServicesConfig fromContext(Context context) {
		return new AGConnectServicesConfig(context);
	}

	/** The value at path, or null when the app ships none. */
	public String getString(String path) {
		String name = "agconnect_" + path.replace('/', '_');
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return id == 0 ? null : context.getString(id);
	}
}
