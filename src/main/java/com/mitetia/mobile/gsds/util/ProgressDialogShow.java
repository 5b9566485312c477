/*
 * Builds, but does not show, a loading dialog from the progress layout with msg as its tip text.
 * The caller must show and later dismiss it, since the back key cannot cancel it.
 */
package com.mitetia.mobile.gsds.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mitetia.mobile.gsds.R;

/**
 * 加载中对话框
 */
public class ProgressDialogShow {

	public static Dialog createLoadingDialog(Context context, String msg) {
		View v = LayoutInflater.from(context).inflate(R.layout.progress, null);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
		tipTextView.setText(msg);
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
		loadingDialog.setCancelable(false);
		loadingDialog.setContentView(v);
		return loadingDialog;
	}
}
