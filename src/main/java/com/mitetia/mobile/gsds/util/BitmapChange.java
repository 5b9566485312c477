/*
 * Encodes a Bitmap as a Base64 string of its JPEG bytes at quality 100; a null bitmap gives null
 * rather than an exception.
 */
package com.mitetia.mobile.gsds.util;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * 图片与字符串转换
 */
public class BitmapChange {

	public static String bitmapToString(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
	}
}
