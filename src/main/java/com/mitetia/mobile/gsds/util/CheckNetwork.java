/*
 * Reports the active connection: 0 when none is connected, otherwise the ConnectivityManager type
 * plus 1, so mobile (type 0) gives 1 and Wi-Fi (type 1) gives 2.
 */
package com.mitetia.mobile.gsds.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 检查网络状态
 */
public class CheckNetwork {

	private Context context;

	public CheckNetwork(Context context) {
		this.context = context;
	}

	/**
	 * @return 0：无可用网络；否则为网络类型加1
	 */
	public int checkNetWork() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		return info.getType() + 1;
	}
}
