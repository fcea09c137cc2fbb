package jp.co.melvinor.android.gs123hdjpgoogleplay;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

import jp.co.melvinor.android.gs123hdjpgoogleplay.util.TransferServerStarter;
import transferserver.TransferServer;

/**
 * The start (README): launches AppMain as Android does with the transfer-server stand-in running,
 * lets the game run, writes what the activity shows to target/screen.png and quits through the
 * back key's dialog. Not one of the tests: run it with -Dtest=AppStart.
 */
public class AppStart extends GameDriver {

	@Test
	public void start() throws Exception {
		TransferServer server = TransferServerStarter.start();
		// the device held in landscape, as the manifest asks
		RuntimeEnvironment.setQualifiers("+land");
		launch(true);
		sleep(3000);
		View screen = app.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("AppStart: " + GCanvas.m_iFrameCount + " frames, screen " + screen.getWidth() + "x"
				+ screen.getHeight() + " written to target/screen.png");

		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(app.isFinishing());
		controller.pause().stop().destroy();
		waitFor(() -> AppMain.s_canvas == null);
		assertNull(AppMain.s_canvas);
		System.out.println("AppStart: quit through the 終了確認 dialog");
		server.stop();
	}
}
