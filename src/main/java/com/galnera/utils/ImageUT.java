package com.galnera.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes saved pictures at a size that fits the screen.
 */
public class ImageUT {

	/**
	 * Reads the picture's size first and decodes it with the largest power-of-two sample size
	 * that keeps both sides at least reqWidth x reqHeight; null when the file can't be decoded.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		int sampleSize = 1;
		while (reqWidth > 0 && reqHeight > 0
				&& options.outWidth / (sampleSize * 2) >= reqWidth
				&& options.outHeight / (sampleSize * 2) >= reqHeight) {
			sampleSize *= 2;
		}
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
