package com.obtavo.zainaerne.activity;

import android.content.Context;
import android.widget.Toast;

/** A plain short toast (ad SDK messages). */
public class TToast {
	public static void show(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
