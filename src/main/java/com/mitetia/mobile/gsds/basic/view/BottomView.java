/*
 * Shows a view in a full-width dialog anchored to the bottom of the screen. The view comes from
 * the constructor, or from setView inflating a layout. Calls to setView and setAnimation take
 * effect only if they come before showBottomView. dismissBottomView closes the dialog most
 * recently shown.
 */
package com.mitetia.mobile.gsds.basic.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 从屏幕底部弹出的视图
 */
public class BottomView {

	private Context context;
	private int theme;
	private View convertView;
	private int animationStyle;
	private Dialog bv;

	public BottomView(Context context, int theme, View convertView) {
		this.context = context;
		this.theme = theme;
		this.convertView = convertView;
	}

	public void setAnimation(int animationStyle) {
		this.animationStyle = animationStyle;
	}

	public void setView(int layoutId) {
		this.convertView = LayoutInflater.from(context).inflate(layoutId, null);
	}

	public View getView() {
		return convertView;
	}

	public void showBottomView(boolean cancelable) {
		bv = new Dialog(context, theme);
		bv.requestWindowFeature(Window.FEATURE_NO_TITLE);
		bv.setContentView(convertView);
		bv.setCanceledOnTouchOutside(cancelable);
		// One flag controls both back-key and outside-touch dismissal.
		bv.setCancelable(cancelable);
		Window window = bv.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.gravity = Gravity.BOTTOM;
		window.setAttributes(lp);
		// 0 means setAnimation was never called, so the theme's default window animation stays.
		if (animationStyle != 0) {
			window.setWindowAnimations(animationStyle);
		}
		bv.show();
	}

	public void dismissBottomView() {
		if (bv != null && bv.isShowing()) {
			bv.dismiss();
		}
	}
}
