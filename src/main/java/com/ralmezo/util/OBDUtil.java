/*
 * Reads the display metrics into an untyped list and sizes TextViews by the scale kept at index 4.
 */
package com.ralmezo.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Screen parameters and the text sizes that follow from them.
 */
public class OBDUtil {

	/**
	 * Width and height in pixels, density, density dpi, and at index 4 the text scale: the
	 * screen's shorter side in dp against a 320 dp phone.
	 */
	public static ArrayList<Object> getmScreenParameters(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		ArrayList<Object> al = new ArrayList<Object>();
		al.add(dm.widthPixels);
		al.add(dm.heightPixels);
		al.add(dm.density);
		al.add(dm.densityDpi);
		// Example: 1080x1920 at density 3.0 gives 1080 / 3 / 320 = 1.125, so setTextAttr sets 18 *
		// 1.125 = 20.25 sp.
		al.add(Double.valueOf(Math.min(dm.widthPixels, dm.heightPixels) / dm.density / 320.0));
		return al;
	}

	public static void setTextAttr(double scale, TextView tv) {
		tv.setTextSize((float) (18 * scale));
	}

	public static void setTitleAttr(double scale, TextView tv) {
		tv.setTextSize((float) (22 * scale));
		tv.setTypeface(Typeface.DEFAULT_BOLD);
	}
}
