/*
 * Wraps one Android bitmap, made blank or decoded from a drawable resource, and hands out
 * CpGraphics objects that draw on it.
 */
package com.system;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

// 画像
public class CpImage {
	public Bitmap m_bmp;

	public CpImage() {
	}

	public static CpImage createImage(int width, int height) {
		CpImage img = new CpImage();
		img.m_bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		return img;
	}

	/**
	 * Loads a drawable at its own pixel size.
	 */
	public static CpImage createImage(int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Without this the decoder would scale the bitmap to the screen density.
		opt.inScaled = false;
		CpImage img = new CpImage();
		img.m_bmp = BitmapFactory.decodeResource(CpAndroid.m_activity.getResources(), resId, opt);
		return img;
	}

	public CpGraphics getGraphics() {
		// Each call returns a new CpGraphics with its own paint, colour and clip state.
		return new CpGraphics(m_bmp);
	}

	public int getWidth() {
		return m_bmp.getWidth();
	}

	public int getHeight() {
		return m_bmp.getHeight();
	}

	/**
	 * Throws IllegalArgumentException outside the image.
	 */
	public int getPixel(int x, int y) {
		return m_bmp.getPixel(x, y);
	}

	public void dispose() {
		if (m_bmp != null) {
			m_bmp.recycle();
			// After dispose m_bmp is null, so the size and pixel methods and getGraphics can no
			// longer be used; a second dispose does nothing.
			m_bmp = null;
		}
	}
}
