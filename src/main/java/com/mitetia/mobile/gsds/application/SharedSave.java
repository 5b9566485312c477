/*
 * Wraps one private SharedPreferences file so callers read and write string settings by key;
 * getValue returns null for any key never written.
 */
package com.mitetia.mobile.gsds.application;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地保存的用户设置（账号类型、用户名、证件类型及号码）
 */
public class SharedSave {

	private static final String NAME = "gsds";

	private SharedPreferences sp;

	public SharedSave(Context context) {
		sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public String getValue(String key) {
		return sp.getString(key, null);
	}

	public void setValue(String key, String value) {
		// commit() writes to storage synchronously before returning.
		sp.edit().putString(key, value).commit();
	}
}
