// Stand-in for Huawei push's HmsInstanceId: answers a push token made up once per install (kept in SharedPreferences).
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.hms.common.ApiException;

import java.util.UUID;

public class HmsInstanceId {
	private static final String TAG = "HmsInstanceId";
	private static final String PREFS = "hms_instance_id";
	private final Context context;

	private HmsInstanceId(Context context) {
		this.context = context.getApplicationContext();
	}

	public static HmsInstanceId getInstance(Context context) {
		return new HmsInstanceId(context);
	}

	/**
	 * Ignores scope and makes the token locally; HMS gets it from its push servers and can throw
	 * on failure.
	 */
	public String getToken(String appId, String scope) throws ApiException {
		if (TextUtils.isEmpty(appId)) {
			throw new ApiException("getToken: no app id");
		}
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		synchronized (HmsInstanceId.class) {
			String token = sp.getString("token", null);
			if (token == null) {
				token = UUID.randomUUID().toString().replace("-", "");
				sp.edit().putString("token", token).apply();
				Log.i(TAG, "getToken: made a new token");
			}
			return token;
		}
	}
}
