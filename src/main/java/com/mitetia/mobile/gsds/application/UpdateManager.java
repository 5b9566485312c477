/*
 * Checks whether a newer app version exists and offers to download it. checkUpdate reads the
 * installed versionName and sends it through NfHttpConsole, and a Handler receives the reply map.
 * When head.operateFlag is true and data.versionNo is greater than the installed version under
 * compareVersion, showUpdateDialog opens a dialog. Its OK button launches a view intent on the
 * returned url.
 */
package com.mitetia.mobile.gsds.application;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mitetia.mobile.gsds.R;
import com.mitetia.mobile.gsds.http.NfHttpConsole;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 版本更新检查
 */
public class UpdateManager {

	public static final Logger log = Logger.getLogger(UpdateManager.class);

	private Context context;

	public UpdateManager(Context context) {
		this.context = context;
	}

	public void checkUpdate() {
		final String versionName;
		try {
			// If the package info can't be read, nothing is sent and no dialog appears.
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			log.error("获取版本号失败", e);
			return;
		}
		// The no-argument Handler binds to the calling thread's Looper, so handleMessage runs on
		// the thread that called checkUpdate.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Map<String, Object> msgobj = (Map<String, Object>) msg.obj;
				Map<String, Object> head = (Map<String, Object>) msgobj.get("head");
				// Any flag other than a string equal to "true" ignoring case stops here silently,
				// including a missing one, which becomes "null".
				if (!Boolean.valueOf(String.valueOf(head.get("operateFlag")))) {
					return;
				}
				Map<String, Object> data = (Map<String, Object>) msgobj.get("data");
				String versionNo = (String) data.get("versionNo");
				if (versionNo != null && compareVersion(versionNo, versionName) > 0) {
					showUpdateDialog(versionNo, (String) data.get("url"));
				}
			}
		};
		new NfHttpConsole(context, handler).checkUpdateApk(versionName);
	}

	/**
	 * 比较版本号，如 1.2 与 1.10
	 */
	static int compareVersion(String v1, String v2) {
		// Parts are split on dots and compared as integers, with missing parts counting as 0. For
		// example, "1.10" against "1.2" compares 10 with 2 and gives 1, while "1.2" against
		// "1.2.0" gives 0. A non-numeric part throws NumberFormatException.
		String[] a = v1.split("\\.");
		String[] b = v2.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
			int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
			if (x != y) {
				return x > y ? 1 : -1;
			}
		}
		return 0;
	}

	private void showUpdateDialog(String versionNo, final String url) {
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_ok_cancel_view03);
		((TextView) dialog.findViewById(R.id.dialog_title)).setText("发现新版本");
		((TextView) dialog.findViewById(R.id.dialog_message)).setText("新版本" + versionNo + "，是否下载更新？");
		((Button) dialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		((Button) dialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
		dialog.show();
	}
}
