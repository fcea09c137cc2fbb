package jp.co.melvinor.android.gs123hdjpgoogleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppMainTest extends GameDriver {

	@Test
	public void startRunsTheGameThreadWhichDrawsFrames() {
		launch(true);
		frames(5);
		assertTrue(GCanvas.main != null);
		// 470x320 screen: the 480-high game area scales to its height, 240 px chips cover it
		assertEquals(320f / 480f, GCanvas.touch_Scale, 1e-6);
		assertEquals(2, GCanvas.chip_w_cnt);
		assertEquals(2, GCanvas.chip_h_cnt);
	}
}
