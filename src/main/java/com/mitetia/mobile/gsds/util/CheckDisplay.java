/*
 * Picks a layout resource by screen width. Widths up to 480, 540 and 720 pixels get the suffixes
 * _480, _540 and _720, and anything wider gets _1080; for example, 600 px looks up layoutName_720
 * first.
 */
package com.mitetia.mobile.gsds.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;

/**
 * 屏幕分辨率适配：按屏幕宽度选择布局
 */
public class CheckDisplay {

	public static int checkDisplay(Display display, String layoutName, Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		int width = dm.widthPixels;
		String suffix;
		if (width <= 480) {
			suffix = "_480";
		} else if (width <= 540) {
			suffix = "_540";
		} else if (width <= 720) {
			suffix = "_720";
		} else {
			suffix = "_1080";
		}
		int layout = context.getResources().getIdentifier(layoutName + suffix, "layout", context.getPackageName());
		// getIdentifier returns 0 when nothing matches. The unsuffixed name is tried next, and 0
		// is returned if that is missing too.
		if (layout == 0) {
			layout = context.getResources().getIdentifier(layoutName, "layout", context.getPackageName());
		}
		return layout;
	}
}
