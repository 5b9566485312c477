/*
 * Loads an image file scaled down by a whole-number sample factor toward about 480x800. It then
 * re-encodes the image as JPEG, lowering the quality until the bytes fit a size limit in KB.
 */
package com.mitetia.mobile.gsds.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * 图片压缩
 */
public class ImageUtil {

	/**
	 * 按比例缩小图片后压缩到不超过size KB，不是图片时返回null
	 */
	public static Bitmap getimage(String path, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass fills only outWidth and outHeight; no pixels are decoded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int w = options.outWidth;
		int h = options.outHeight;
		float hh = 800f;
		float ww = 480f;
		int be = 1;
		// Example: a 2000x1500 landscape image gives be = (int)(2000/480) = 4, and a 600x1000
		// portrait gives (int)(1000/800) = 1.
		if (w >= h && w > ww) {
			be = (int) (w / ww);
		} else if (w < h && h > hh) {
			be = (int) (h / hh);
		}
		if (be <= 0) {
			be = 1;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = be;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		return bitmap == null ? null : compressImage(bitmap, size);
	}

	private static Bitmap compressImage(Bitmap image, int size) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int quality = 100;
		image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		// Quality drops by 10 per pass and stops at 10, so the result can still exceed size KB;
		// the integer division means 102399 bytes counts as 99 KB.
		while (baos.toByteArray().length / 1024 > size && quality > 10) {
			baos.reset();
			quality -= 10;
			image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
		return BitmapFactory.decodeStream(isBm, null, null);
	}
}
