/*
 * Holds horizontal and vertical zoom factors and x/y drawing offsets.
 */
package jp.co.melvinor.android.gs123hdjpgoogleplay;

public class DrawInfo {
	float m_fZoomW;
	float m_fZoomH;
	float m_fOffsetX;
	float m_fOffsetY;
}
