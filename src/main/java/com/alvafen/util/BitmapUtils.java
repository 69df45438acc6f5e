/*
 * Turns a picture path into a Base64 string: PictureMapper resolves the path to a drawable, which
 * is cast to BitmapDrawable, compressed as PNG and encoded with Base64.DEFAULT. A null or empty
 * path gives null.
 */
package com.alvafen.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

	public static final String encodeImageFromPath(String picPath) {
		String encodedImg = null;
		if (!StringUtils.isNullOrEmpty(picPath)) {
			Bitmap bitmap = ((BitmapDrawable) PictureMapper.map(picPath, false)).getBitmap();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] byteArrayImage = baos.toByteArray();
			encodedImg = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
		}
		return encodedImg;
	}

}
