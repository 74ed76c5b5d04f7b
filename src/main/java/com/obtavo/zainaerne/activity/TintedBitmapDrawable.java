package com.obtavo.zainaerne.activity;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;

/** A bitmap drawn in one colour (its alpha kept), e.g. a marker icon in a member's colour. */
public class TintedBitmapDrawable extends BitmapDrawable {
	public TintedBitmapDrawable(Resources res, Bitmap bitmap, int tint) {
		super(res, bitmap);
		setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN));
	}
}
