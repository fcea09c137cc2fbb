package jp.co.melvinor.android.gs123hdjpgoogleplay;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import jp.co.melvinor.android.gs123hdjpgoogleplay.util.IabHelper;

/**
 * Launches AppMain as Android does and drives its game thread: waits for frames and taps the
 * canvas's view at game-area coordinates. Each test ends the game through its quit path.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameDriver {
	protected ActivityController<AppMain> controller;
	protected AppMain app;

	@Before
	public void resetGame() {
		AppMain.s_canvas = null;
		AppMain.billingSetupFinish = false;
		AppMain.billingSetupCnt = 200;
		AppMain.textField = new String[2];
		AppMain.accountchecknum = -1;
		GCanvas.main = null;
		GCanvas.DEBUG_FPS = 0;
		Common.DEBUG_MODE = false;
		Main.debuganime = false;
		IabHelper.setPaidForTest(false);
		IabHelper.setSetupFailsForTest(false);
	}

	@After
	public void quitGame() {
		if (controller != null && AppMain.s_canvas != null) {
			// as the back key dialog's Yes does
			GCanvas.touchClear();
			app.appEnd();
			controller.pause();
			waitFor(() -> AppMain.s_canvas == null);
		}
	}

	protected AppMain launch(boolean grant) {
		if (grant) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
					Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
		}
		controller = Robolectric.buildActivity(AppMain.class).setup();
		app = controller.get();
		idle();
		return app;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to 15 s, running the main looper meanwhile. */
	protected static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			sleep(5);
			idle();
		}
	}

	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	protected static void frames(int n) {
		int target = GCanvas.m_iFrameCount + n;
		waitFor(() -> GCanvas.m_iFrameCount >= target);
	}

	protected void touch(int action, int gx, int gy) {
		View view = ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
		float x = gx * GCanvas.touch_Scale + GCanvas.touch_offset;
		float y = gy * GCanvas.touch_Scale + GCanvas.touch_offsetY;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		frames(2);
	}

	/** Presses and releases at a point of the 720x480 game area. */
	protected void tap(int gx, int gy) {
		touch(MotionEvent.ACTION_DOWN, gx, gy);
		touch(MotionEvent.ACTION_UP, gx, gy);
	}
}
