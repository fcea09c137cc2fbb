/*
 * Robolectric tests of CpStorage: a file written through one of its output streams must read back
 * through the matching input stream and be removed by the matching delete, both in app-private
 * storage and under the game's folder on external storage, and free space must come out in whole
 * megabytes.
 */
package com.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class CpStorageTest {

	@Before
	public void setUp() {
		CpAndroid.m_activity = Robolectric.buildActivity(Activity.class).create().get();
	}

	private static byte[] roundTrip(OutputStream os, CpStorage st, boolean sd) throws Exception {
		// Writes three bytes and closes the stream before opening the reader, so the data is on
		// file first; sd picks the external-storage reader.
		os.write(new byte[]{7, 8, 9});
		os.close();
		try (InputStream is = sd ? st.openInputStreamSD() : st.openInputStream()) {
			return is.readAllBytes();
		}
	}

	@Test
	public void appPrivateFileRoundTripsAndIsDeleted() throws Exception {
		CpStorage st = new CpStorage("save.dat");
		assertEquals(3, roundTrip(st.openOutputStream(), st, false).length);
		assertTrue(st.deleteFile());
		assertFalse(new File(CpAndroid.m_activity.getFilesDir(), "save.dat").exists());
	}

	@Test
	public void sdFileRoundTripsUnderTheGameFolderAndIsDeleted() throws Exception {
		CpStorage st = new CpStorage("dir/save.dat");
		byte[] back = roundTrip(st.openOutputStreamSD(), st, true);
		assertEquals(9, back[2]);
		// A name with a subfolder is expected to land under Android/data/com.example.game on
		// external storage, subfolder kept.
		File f = new File(Environment.getExternalStorageDirectory(), "Android/data/com.example.game/dir/save.dat");
		assertEquals(f, st.openFileStreamSD());
		assertTrue(f.exists());
		assertTrue(st.deleteFileSD());
		assertFalse(f.exists());
	}

	@Test
	public void freeSpaceIsTheFreeMegabytesOfExternalStorage() {
		// 51200 free blocks of 4096 bytes
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 60000, 51200);
		// 200 is 51200 × 4096 = 209,715,200 bytes over 1,048,576; the 60000 count would give about
		// 234, so the assert also pins which count is used.
		assertEquals(200, new CpStorage("x").getFreeSpaceForSD());
	}
}
