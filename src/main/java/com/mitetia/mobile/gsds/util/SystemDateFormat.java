/*
 * Returns the current local time as a 17-digit yyyyMMddHHmmssSSS string, used for naming new
 * files.
 */
package com.mitetia.mobile.gsds.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 以当前时间命名新文件
 */
public class SystemDateFormat {

	public static String systemDateFormat() {
		return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date());
	}
}
