/*
 * Builds a Toast whose view is a padded, centred TextView with white text on a rounded background
 * chosen by type, and shows it for the long duration.
 */
package com.obtavo.zainaerne.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/** The app's toast: a rounded box coloured by type (4 failure: red, 8 success: green, else info: grey). */
public class BamToast {
	private static final String TAG = "BamToast";

	public static void show(Context context, String text, int type) {
		Log.i(TAG, "show(" + type + "): " + text);
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		TextView view = new TextView(context);
		// 12 dp in pixels, for example 24 px at density 2; the same value is also the corner
		// radius.
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		view.setPadding(pad, pad, pad, pad);
		view.setGravity(Gravity.CENTER);
		view.setTextColor(Color.WHITE);
		view.setText(text);
		GradientDrawable bg = new GradientDrawable();
		bg.setCornerRadius(pad);
		// Only types 4 and 8 have their own colour; any other value, such as the 11 used after
		// sign-up, falls to the default.
		bg.setColor(type == 4 ? 0xE0C62828 : type == 8 ? 0xE02E7D32 : 0xE0424242);
		view.setBackground(bg);
		toast.setView(view);
		toast.show();
	}
}
