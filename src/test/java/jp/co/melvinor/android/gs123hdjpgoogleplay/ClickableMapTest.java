/*
 * Checks ClickableMap's hit testing: autoSetClickable loads the hit map that goes with a
 * background drawable, and check turns a touch point into the index of the hit map's colour there,
 * or NONE_HIT. The point is first moved by the map's position and then divided by the scale the
 * background is drawn at.
 */
package jp.co.melvinor.android.gs123hdjpgoogleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.system.CpAndroid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClickableMapTest {

	@Before
	public void setUp() {
		// Each test starts with a created activity in CpAndroid.m_activity.
		CpAndroid.m_activity = Robolectric.buildActivity(Activity.class).create().get();
	}

	@Test
	public void backgroundLoadsItsHitMapAndATouchOnItsShapeHitsItsColour() {
		ClickableMap map = new ClickableMap();
		assertTrue(map.autoSetClickable(R.drawable.zzzit01));
		// zzzhit01: a green square at (33, 27)-(83, 77) of 180x120; the background is 4 times that
		assertEquals(1, map.check(4 * 60, 4 * 50, 1f));
		assertEquals(ClickableMap.NONE_HIT, map.check(4 * 160, 4 * 110, 1f));
		// drawn at half size and moved by (100, 10)
		map.setPosition(100, 10);
		// Trace: (220, 110) less the position (100, 10) is (120, 100). At scale 0.5 the background
		// is twice the hit map's size, so this is hit-map point (60, 50), inside the square.
		assertEquals(1, map.check(100 + 2 * 60, 10 + 2 * 50, 0.5f));
	}

	@Test
	public void otherMapsTellApartAndUnknownOrUnsetMapsHitNothing() {
		ClickableMap map = new ClickableMap();
		map.autoSetClickable(R.drawable.zzzit00_2);
		// zzzhit00_2: a red square at (10, 10)-(60, 60)
		assertEquals(0, map.check(4 * 30, 4 * 30, 1f));
		assertEquals(ClickableMap.NONE_HIT, map.check(4 * 120, 4 * 100, 1f));
		// A drawable with no hit map gives false and drops the earlier map, so the point that hit
		// colour 0 above now hits nothing.
		assertFalse(map.autoSetClickable(R.drawable.zzzz_wallpaper));
		assertFalse(map.isSetHitData());
		assertEquals(ClickableMap.NONE_HIT, map.check(4 * 30, 4 * 30, 1f));
	}
}
