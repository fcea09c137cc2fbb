/*
 * Robolectric tests of CpSoundPlayer on a 17-byte source file, with every media source reported by
 * the shadow player as 3000 ms long. They cover the temp copy made from a source, the play, pause
 * and resume state flags, looping back to a loop start on completion, and stop after
 * stopPreparation.
 */
package com.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CpSoundPlayerTest {
	private File src;

	@Before
	public void setUp() throws Exception {
		CpAndroid.m_activity = Robolectric.buildActivity(Activity.class).create().get();
		// MediaInfo(3000, 0) gives each source a 3000 ms duration and no preparation delay, so
		// players are prepared without waiting.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		src = new File(CpAndroid.m_activity.getFilesDir(), "sound.bin");
		// Bytes 0 to 16 make each output byte's source position readable from its value.
		Files.write(src.toPath(), new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
	}

	@Test
	public void createTmpSoundSwapsTheHalvesLessTheLastFiveBytesOnAFreshStorage() throws Exception {
		File tmp = CpSoundPlayer.createTmpSound(src, "snd");
		assertEquals(new File(Environment.getExternalStorageDirectory(), CpSoundPlayer.TMP_FOLDER_PATH),
				tmp.getParentFile());
		// The expected 12 bytes are 9 to 16 followed by 0 to 3 of the 17 written, and the file
		// lands directly in TMP_FOLDER_PATH under external storage.
		assertArrayEquals(new byte[]{9, 10, 11, 12, 13, 14, 15, 16, 0, 1, 2, 3},
				Files.readAllBytes(tmp.toPath()));
	}

	@Test
	public void playPauseResumeAndPauseAgain() {
		CpSoundPlayer p = CpSoundPlayer.getCpSoundPlayer(src);
		// The second pause after resume checks that the paused flag is set again, not only on the
		// first pause; the volume set before play must survive the cycle.
		p.setVolume(5);
		p.setLooping(false);
		p.play();
		assertTrue(p.isPlaying());
		p.pause();
		assertTrue(p.isPaused());
		assertFalse(p.isPlaying());
		p.resume();
		assertTrue(p.isPlaying());
		p.pause();
		assertTrue(p.isPaused());
		assertEquals(5, p.getVolume());
	}

	@Test
	public void completionSeeksToTheLoopStartAndPlaysOn() {
		CpSoundPlayer p = CpSoundPlayer.getCpSoundPlayer(src);
		p.setLoopInfo(1200, 3000);
		p.play();
		p.onCompletion(null);
		// The main looper is idled before the asserts so any work posted to it by the completion
		// handling runs; with loop info 1200 to 3000 the player must be playing again at 1200 ms.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(p.isPlaying());
		assertEquals(1200, p.getCurrentTime());
	}

	@Test
	public void stopAfterStopPreparationPausesAtTheStart() {
		CpSoundPlayer p = CpSoundPlayer.getCpSoundPlayer(src);
		p.play();
		p.stopPreparation();
		// After stop the player is expected to be neither playing nor paused and to sit at 0 ms.
		p.stop();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(p.isPlaying());
		assertFalse(p.isPaused());
		assertEquals(0, p.getCurrentTime());
	}
}
