/*
 * Turns a picked file's Uri into a filesystem path. A file: Uri yields its path directly, and a
 * content: Uri is queried for the DATA column of its first row. Any other scheme, an empty cursor
 * or a query error gives null.
 */
package com.mitetia.mobile.gsds.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 文件工具类
 */
public class FileUtils {

	/**
	 * 获取所选文件的路径（file:和content:两种uri）
	 */
	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			String[] proj = { MediaStore.Files.FileColumns.DATA };
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, proj, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The cursor is closed on every path, including the early return with a value.
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return null;
	}
}
