/*
 * Follows the poster feature. SubActivity's one-line text input hands the typed line back to
 * AppMain, which stores it in textField at the chosen field's index. Creating a poster writes a
 * PNG under Main.posterPath() and loads it into GCanvas.main.poster, on the game thread.
 */
package jp.co.melvinor.android.gs123hdjpgoogleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

public class PosterTest extends GameDriver {

	@Test
	public void textInputReturnsTheTypedLineIntoTheChosenField() {
		// OK returns RESULT_FIRST_USER with the typed text under the extra "gameAppGyakusai";
		// Cancel returns RESULT_CANCELED.
		Activity sub = Robolectric.buildActivity(SubActivity.class).setup().get();
		((EditText) sub.findViewById(R.id.textSub)).setText("一行");
		sub.findViewById(R.id.buttonOk).performClick();
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(sub).getResultCode());
		assertEquals("一行", shadowOf(sub).getResultIntent().getStringExtra("gameAppGyakusai"));
		sub = Robolectric.buildActivity(SubActivity.class).setup().get();
		sub.findViewById(R.id.buttonCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(sub).getResultCode());

		launch(true);
		frames(2);
		// The home button leads to the poster screen. The tap at (110, 202) opens text input with
		// request code 1, and its answer fills only textField[1].
		tap(360, 340);
		tap(110, 202);
		waitFor(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);
		assertEquals(SubActivity.class.getName(), started.intent.getComponent().getClassName());
		shadowOf(app).receiveResult(started.intent, Activity.RESULT_FIRST_USER,
				new Intent().putExtra("gameAppGyakusai", "二行目"));
		assertNull(AppMain.textField[0]);
		assertEquals("二行目", AppMain.textField[1]);
	}

	@Test
	public void createWritesThePosterAtTheCharacterSizeAndShowsIt() {
		launch(true);
		frames(2);
		tap(360, 340);
		AppMain.textField[0] = "一行目";
		AppMain.textField[1] = "二行目";
		tap(110, 278);
		tap(110, 354);
		// The poster is loaded on the game thread, so the test waits for it before looking at the
		// file.
		waitFor(() -> GCanvas.main.poster != null);
		File png = new File(Main.posterPath(), Main.POSTER_FILE);
		assertTrue(png.exists());
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Only the PNG's bounds are read, to check the written size without decoding its pixels.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(png.getPath(), opt);
		assertEquals(320, opt.outWidth);
		assertEquals(480, opt.outHeight);

		// The text is cleared, the loaded poster is released and the file deleted. A second create
		// with empty fields still writes the file and loads a poster 480 high.
		AppMain.textField = new String[2];
		GCanvas.main.releaseGame();
		png.delete();
		tap(110, 354);
		waitFor(() -> GCanvas.main.poster != null);
		assertTrue(png.exists());
		assertEquals(480, GCanvas.main.poster.getHeight());
	}
}
