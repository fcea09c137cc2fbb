/*
 * Drives the running game through AppMain's activity lifecycle with GameDriver's launch, frames
 * and touch helpers. It covers home-screen taps, the back key's exit dialog, pausing and resuming
 * the loop and its sound, a lock screen holding back the start, the debug options menu and the
 * permission request. The tests check the static state that AppMain, GCanvas and Main keep, which
 * GameDriver resets before each test. Frame counts over real sleeps show whether the game thread
 * is still running.
 */
package jp.co.melvinor.android.gs123hdjpgoogleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.system.CpSoundPlayer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class GameScreenTest extends GameDriver {

	@Test
	public void pressLightsAHomeButtonAndReleaseReachesItsAction() {
		launch(true);
		frames(2);
		// A held press on the button at (360, 340) lights button 2. The release clears the light
		// to -1 and carries out the button's action, which moves to SCREEN_POSTER.
		touch(MotionEvent.ACTION_DOWN, 360, 340);
		assertEquals(2, Main.btnLight);
		touch(MotionEvent.ACTION_UP, 360, 340);
		assertEquals(-1, Main.btnLight);
		assertEquals(Main.SCREEN_POSTER, GCanvas.main.getScreenPhase());
		// a press outside every button lights none and does nothing
		tap(360, 20);
		assertEquals(Main.SCREEN_POSTER, GCanvas.main.getScreenPhase());
	}

	/**
	 * Sends both halves of a back key press and takes the newest dialog. The title check makes
	 * sure it is the exit confirmation and not some other dialog.
	 */
	private static AlertDialog backKeyDialog(AppMain app) {
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("終了確認", shadowOf(dialog).getTitle());
		return dialog;
	}

	@Test
	public void backKeyAsksAndYesEndsTheGame() {
		launch(true);
		frames(2);
		// The neutral button only closes the dialog: frames keep coming and the activity is not
		// finishing.
		backKeyDialog(app).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		frames(3);
		assertFalse(app.isFinishing());

		backKeyDialog(app).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper so that the finish requested by Yes takes effect before it is
		// checked.
		idle();
		assertTrue(app.isFinishing());
		// Pausing the finishing activity stops the game thread, which clears s_canvas. An
		// unchanged frame count over 200 ms shows that no loop is left running.
		controller.pause();
		waitFor(() -> AppMain.s_canvas == null);
		int count = GCanvas.m_iFrameCount;
		sleep(200);
		assertEquals(count, GCanvas.m_iFrameCount);
		assertNull(AppMain.naBilling.mBillingHelper);
		controller.stop().destroy();
	}

	@Test
	public void pauseStopsTheLoopAndSoundsAndResumeRunsTheResumeFrame() throws Exception {
		// Gives every data source a 60 s length with no preparation delay, so the shadow player
		// can play the 64-byte file, whose contents are never read.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		launch(true);
		File f = new File(app.getFilesDir(), "bgm.bin");
		Files.write(f.toPath(), new byte[64]);
		CpSoundPlayer bgm = CpSoundPlayer.getCpSoundPlayer(f);
		// Set as the looping BGM so that pause and resume act on this player.
		GCanvas.AudioManLoop = bgm;
		bgm.play();
		frames(2);

		controller.pause();
		assertTrue(bgm.isPaused());
		assertTrue(GCanvas.m_rsm_flg);
		// The first sleep lets a frame already in progress finish before counting starts.
		sleep(200);
		int count = GCanvas.m_iFrameCount;
		sleep(200);
		assertEquals(count, GCanvas.m_iFrameCount);

		controller.resume();
		// Resume restarts the BGM at once. The flags are only cleared by the resume frame, so two
		// frames are waited for first.
		assertTrue(bgm.isPlaying());
		frames(2);
		assertFalse(GCanvas.m_rsm_flg);
		assertFalse(AppMain.s_canvas.m_bResumeProc);
		// Unset and released so that the next test's static state holds no player.
		GCanvas.AudioManLoop = null;
		bgm.dispose();
	}

	@Test
	public void underTheLockScreenTheGameStartsOnlyOnceUnlocked() {
		KeyguardManager km = (KeyguardManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.KEYGUARD_SERVICE);
		// The keyguard reports restricted input, so after 800 ms the game has still not created
		// GCanvas.main. It does so only once the lock is lifted.
		shadowOf(km).setinRestrictedInputMode(true);
		launch(true);
		sleep(800);
		assertNull(GCanvas.main);
		shadowOf(km).setinRestrictedInputMode(false);
		waitFor(() -> GCanvas.main != null);
		frames(2);
	}

	/**
	 * Counts frames over wall-clock time, because the game thread runs on its own.
	 */
	private static int framesIn(long ms) {
		int start = GCanvas.m_iFrameCount;
		sleep(ms);
		return GCanvas.m_iFrameCount - start;
	}

	@Test
	public void debugMenuSetsTheFrameRateAndTogglesTheDebugAnimation() {
		// Set before launch so the options menu is built with its seven debug items.
		Common.DEBUG_MODE = true;
		launch(true);
		RoboMenu menu = new RoboMenu(app);
		app.onPrepareOptionsMenu(menu);
		assertEquals(7, menu.size());
		assertEquals("FPS_5", menu.getItem(3).getTitle());

		app.onMenuItemSelected(0, menu.getItem(3));
		assertEquals(5, GCanvas.DEBUG_FPS);
		// One frame is waited for so that the new rate is in force before counting. 5 fps over
		// 1000 ms should give about 5 frames; 3 to 6 allows for timing.
		frames(1);
		int slow = framesIn(1000);
		assertTrue("5 fps: " + slow, slow >= 3 && slow <= 6);
		app.onMenuItemSelected(0, menu.getItem(2));
		frames(1);
		int normal = framesIn(1000);
		// Item 2 brings back the normal rate, about 30 frames in a second, with 15 to 31 accepted.
		assertTrue("30 fps: " + normal, normal >= 15 && normal <= 31);

		// Item 6 flips debuganime on each selection.
		app.onMenuItemSelected(0, menu.getItem(6));
		assertTrue(Main.debuganime);
		app.onMenuItemSelected(0, menu.getItem(6));
		assertFalse(Main.debuganime);
	}

	@Test
	public void withoutPermissionsAppMainAsksForThem() {
		// No permissions are granted, so AppMain asks for both of them in a single request with
		// code 1000.
		launch(false);
		ShadowActivity.PermissionsRequest req = shadowOf(app).getLastRequestedPermission();
		assertEquals(1000, req.requestCode);
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS),
				Arrays.asList(req.requestedPermissions));
	}
}
