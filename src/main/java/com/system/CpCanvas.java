package com.system;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * The device screen: the game draws each frame between lock() and unlock(), and a plain view on
 * the activity shows the last unlocked frame and turns its touches into the pointer calls.
 */
public class CpCanvas {
	private final int m_width;
	private final int m_height;
	private CpImage m_back;
	private CpGraphics m_back_g;
	private final Bitmap m_front;
	private final Canvas m_front_canvas;
	private volatile FrameView m_view;
	private volatile boolean m_app_start;

	public CpCanvas(int width, int height) {
		m_width = width;
		m_height = height;
		m_front = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		m_front_canvas = new Canvas(m_front);
	}

	public int getWidth() {
		return m_width;
	}

	public int getHeight() {
		return m_height;
	}

	/**
	 * @return the graphics of the next frame, or null while there is no view to show it
	 */
	public CpGraphics lock() {
		if (m_view == null) {
			return null;
		}
		if (m_back == null) {
			m_back = CpImage.createImage(m_width, m_height);
			m_back_g = m_back.getGraphics();
		}
		return m_back_g;
	}

	public void unlock() {
		FrameView view = m_view;
		if (view == null || m_back == null) {
			return;
		}
		synchronized (m_front) {
			m_front_canvas.drawBitmap(m_back.m_bmp, 0, 0, null);
		}
		view.postInvalidate();
	}

	public void onInit() {
	}

	public void onDestroy() {
		m_app_start = false;
	}

	protected void pointerPressed(int x, int y) {
	}

	protected void pointerReleased(int x, int y) {
	}

	protected void pointerDragged(int x, int y) {
	}

	protected void keyPressed(int keyCode) {
	}

	protected void keyReleased(int keyCode) {
	}

	public void setAppStart(boolean start) {
		m_app_start = start;
	}

	/**
	 * Puts the view on CpAndroid.m_activity; the game starts here when the app start is set.
	 */
	public void createSurface() {
		m_view = new FrameView(CpAndroid.m_activity);
		CpAndroid.m_activity.setContentView(m_view);
		startIfReady();
	}

	/**
	 * Drops the view; the next resume sets the app start again.
	 */
	public void destroySurface() {
		m_view = null;
		m_app_start = false;
	}

	/**
	 * Starts the game once the lock screen is gone.
	 */
	public void onActivate() {
		startIfReady();
	}

	private void startIfReady() {
		if (m_view != null && m_app_start) {
			onInit();
		}
	}

	private class FrameView extends View {
		FrameView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			synchronized (m_front) {
				canvas.drawBitmap(m_front, 0, 0, null);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					pointerPressed(x, y);
					break;
				case MotionEvent.ACTION_MOVE:
					pointerDragged(x, y);
					break;
				case MotionEvent.ACTION_UP:
					pointerReleased(x, y);
					break;
				default:
					break;
			}
			return true;
		}
	}
}
