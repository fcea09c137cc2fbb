package com.system;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Draws on one bitmap. The trailing boolean of fillRect and drawImage means blend: true draws
 * over what is there (alpha blended), false replaces the pixels, alpha included.
 */
public class CpGraphics {
	private final Canvas m_canvas;
	private final Paint m_paint = new Paint();
	private final Paint m_copy = new Paint();
	private final Rect m_src = new Rect();
	private final Rect m_dst = new Rect();
	private int m_flip = 0;

	CpGraphics(Bitmap bmp) {
		m_canvas = new Canvas(bmp);
		m_copy.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		m_paint.setAntiAlias(true);
	}

	private Paint paint(boolean blend) {
		m_copy.setColor(m_paint.getColor());
		return blend ? m_paint : m_copy;
	}

	public void setColor(int r, int g, int b) {
		m_paint.setColor(Color.rgb(r, g, b));
	}

	public void setColor(int rgb) {
		m_paint.setColor(0xff000000 | rgb);
	}

	public void setFont(CpFont font) {
		m_paint.setTypeface(font.m_face);
		m_paint.setTextSize(font.m_size);
	}

	public void fillRect(int x, int y, int w, int h, boolean blend) {
		m_canvas.drawRect(x, y, x + w, y + h, paint(blend));
	}

	/**
	 * Draws text with its top left at (x, y).
	 */
	public void drawString(String str, int x, int y) {
		m_canvas.drawText(str, x, y - m_paint.ascent(), m_paint);
	}

	/**
	 * 0: as it is, 1: mirrored left to right within the drawn area.
	 */
	public void setFlipMode(int mode) {
		m_flip = mode;
	}

	public void drawImage(CpImage img, int x, int y, boolean blend) {
		drawImage(img, x, y, img.getWidth(), img.getHeight(), 0, 0, img.getWidth(), img.getHeight(), blend);
	}

	public void drawImage(CpImage img, int dx, int dy, int dw, int dh, int sx, int sy, int sw, int sh, boolean blend) {
		m_canvas.save();
		if (m_flip == 1) {
			m_canvas.scale(-1, 1, dx + dw / 2f, 0);
		}
		m_src.set(sx, sy, sx + sw, sy + sh);
		m_dst.set(dx, dy, dx + dw, dy + dh);
		m_canvas.drawBitmap(img.m_bmp, m_src, m_dst, paint(blend));
		m_canvas.restore();
	}

	/**
	 * Scales the image, turns it by degrees clockwise, and puts the top left of the result's
	 * bounds at (x, y).
	 */
	public void drawScaleRotImage(CpImage img, int x, int y, float scale, float degrees) {
		Matrix m = new Matrix();
		m.postScale(scale, scale);
		m.postRotate(degrees);
		RectF r = new RectF(0, 0, img.getWidth(), img.getHeight());
		m.mapRect(r);
		m.postTranslate(x - r.left, y - r.top);
		m_canvas.drawBitmap(img.m_bmp, m, m_paint);
	}

	public void setClip(int x, int y, int w, int h) {
		m_canvas.save();
		m_canvas.clipRect(x, y, x + w, y + h);
	}

	public void recoverClip() {
		m_canvas.restore();
	}
}
