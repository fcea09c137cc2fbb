/*
 * Holds a typeface and text size that CpGraphics.setFont copies onto its paint.
 */
package com.system;

import android.graphics.Typeface;

// フォント
public class CpFont {
	Typeface m_face;
	int m_size;

	private CpFont(Typeface face, int size) {
		m_face = face;
		m_size = size;
	}

	public static CpFont getDefaultFont() {
		return new CpFont(Typeface.DEFAULT, 24);
	}
}
