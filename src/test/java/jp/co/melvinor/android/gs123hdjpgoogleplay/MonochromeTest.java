/*
 * Runs each of AppMain's static pixel filters on a fixed two-pixel ARGB array and checks the exact
 * pixels it leaves, so any change to a filter's colour rule or alpha handling fails here.
 */
package jp.co.melvinor.android.gs123hdjpgoogleplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class MonochromeTest {
	// an opaque pixel (grey 29 = 0x1d) and a half-transparent one (grey 158 = 0x9e)
	private static int[] filtered(Consumer<int[]> filter) {
		int[] px = {0xff102030, 0x80ff8040};
		// The filter changes px in place, so the same array is returned for comparison.
		filter.accept(px);
		return px;
	}

	@Test
	public void eachFilterGivesThePixelsOfItsRule() {
		assertArrayEquals(new int[]{0xff1d1d1d, 0x809e9e9e},
				filtered(p -> AppMain.app_setMonochrome(p, 2, 1)));
		assertArrayEquals(new int[]{0xff1d1711, 0x809e7e5e},
				filtered(p -> AppMain.app_setSepiaMonochrome(p, 2, 1)));
		assertArrayEquals(new int[]{0xff1d0000, 0x809e0000},
				filtered(p -> AppMain.app_redMonochrome(p, 2, 1)));
		// Each colour channel flips while alpha stays: 0x10 becomes 0xff - 0x10 = 0xef, and 0x40
		// becomes 0xbf.
		assertArrayEquals(new int[]{0xffefdfcf, 0x80007fbf},
				filtered(p -> AppMain.app_setnegaPosi(p, 2, 1)));
		// Alpha halves and the colour stays: 0xff becomes 0x7f, and 0x80 becomes 0x40.
		assertArrayEquals(new int[]{0x7f102030, 0x40ff8040},
				filtered(p -> AppMain.app_setAlpha(p, 2, 1)));
		// only width x height pixels change
		assertArrayEquals(new int[]{0xff1d1d1d, 0x80ff8040},
				filtered(p -> AppMain.app_setMonochrome(p, 1, 1)));
		assertEquals("Monochrome", new AppMain().stringFromJNI());
	}
}
