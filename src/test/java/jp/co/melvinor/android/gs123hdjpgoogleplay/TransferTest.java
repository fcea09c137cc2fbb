/*
 * Runs the account-transfer flow against the local HTTPS TransferServer, which is started on a
 * free port before each test and stopped after it. The player opens transfer from the home screen,
 * confirms, and types a code into InputTransferCode. CheckAccount then sends the code with the
 * account hash, and the server's answer sets NaBilling's premium flags, the saved code and the
 * message the game shows. The accounts the app sees come from Robolectric's shadow AccountManager,
 * so each test picks them.
 */
package jp.co.melvinor.android.gs123hdjpgoogleplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowActivity;

import com.system.CpStorage;

import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import jp.co.melvinor.android.gs123hdjpgoogleplay.util.FileCrypt;
import jp.co.melvinor.android.gs123hdjpgoogleplay.util.TransferServerStarter;
import transferserver.TransferServer;

public class TransferTest extends GameDriver {
	private TransferServer server;

	@Before
	public void startServer() throws Exception {
		// start also points Common.TRANSFER_URL at this server, so every check in the test reaches
		// it.
		server = TransferServerStarter.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static ShadowAccountManager accounts() {
		return shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()));
	}

	private static void addAccount(String name) {
		// The account type "com.google" is the only type the account chooser allows (see the
		// chooser test).
		accounts().addAccount(new Account(name, "com.google"));
	}

	private ShadowActivity.IntentForResult nextStarted() {
		// The game thread starts activities a few frames later, so the test waits for one. get
		// then takes it off the queue, so the next call sees the next one started.
		waitFor(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
		return shadowOf(app).getNextStartedActivityForResult();
	}

	/** 引き継ぎ, はい, the code typed; gives the message that the game shows then. */
	private String[] transfer(String code) {
		frames(2);
		// (360, 240) opens the transfer prompt and (230, 330) answers yes, which starts the code
		// input screen with the saved code filled in.
		tap(360, 240);
		assertArrayEquals(CheckAccount.STR_GOTO_INPUT_TRANSFER_CODE, GCanvas.main.message);
		tap(230, 330);
		ShadowActivity.IntentForResult input = nextStarted();
		assertEquals(CheckAccount.REQUEST_CODE_INPUT_TRANSFER_CODE, input.requestCode);
		assertEquals(InputTransferCode.class.getName(), input.intent.getComponent().getClassName());
		assertEquals(AppMain.checkAccount.loadTransferCode(),
				input.intent.getStringExtra(CheckAccount.EXTRA_NAME_FOR_INPUT_TRANSFER_CODE));
		// The typed code comes back as RESULT_FIRST_USER under "gameAppGyakusai_transfer_code",
		// and the check against the server follows.
		shadowOf(app).receiveResult(input.intent, Activity.RESULT_FIRST_USER,
				new Intent().putExtra("gameAppGyakusai_transfer_code", code));
		return waitForMessage();
	}

	private static String[] waitForMessage() {
		// message stays null until the check ends, and is null again once it has been closed (see
		// the success test).
		waitFor(() -> GCanvas.main.message != null);
		return GCanvas.main.message;
	}

	@Test
	public void codeInputScreensReturnTheEditedCodeOrCancel() {
		// The landscape and portrait screens must behave alike: the field starts with the extra's
		// code, OK returns the edited text, and Cancel returns RESULT_CANCELED.
		for (Class<? extends Activity> screen : Arrays.asList(InputTransferCode.class, InputTransferCodePortrait.class)) {
			Intent it = new Intent().putExtra(CheckAccount.EXTRA_NAME_FOR_INPUT_TRANSFER_CODE, "OLD-CODE");
			Activity a = Robolectric.buildActivity(screen, it).setup().get();
			EditText text = a.findViewById(R.id.textSub);
			assertEquals("OLD-CODE", text.getText().toString());
			text.setText("NEW-CODE");
			a.findViewById(R.id.buttonOk).performClick();
			assertEquals(Activity.RESULT_FIRST_USER, shadowOf(a).getResultCode());
			assertEquals("NEW-CODE", shadowOf(a).getResultIntent().getStringExtra("gameAppGyakusai_transfer_code"));

			a = Robolectric.buildActivity(screen, it).setup().get();
			a.findViewById(R.id.buttonCancel).performClick();
			assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		}
	}

	@Test
	public void goodCodeTransfersItsEpisodesAndIsSaved() {
		addAccount("user@example.com");
		launch(true);
		assertArrayEquals(CheckAccount.STR_CERTIFICATION_SUCCESS, transfer("GS-2300-0002"));
		// These are the flags the test expects after this code is accepted. The accepted code is
		// saved, and a further tap at (360, 240) closes the message.
		assertArrayEquals(new boolean[]{false, true, true, false}, AppMain.naBilling.mIsPremium);
		assertEquals("GS-2300-0002", AppMain.checkAccount.loadTransferCode());
		tap(360, 240);
		assertEquals(null, GCanvas.main.message);
	}

	@Test
	public void savedFlagsAndCodeComeBackAtTheNextStart() {
		addAccount("user@example.com");
		launch(true);
		String ac = AppMain.checkAccount.getAccount();
		AppMain.naBilling.mIsPremium[0] = true;
		AppMain.naBilling.mIsPremium[2] = true;
		AppMain.checkAccount.saveTransferPart(ac);
		AppMain.checkAccount.saveTransferCode("GS-1230-0003");
		// The in-memory flags are cleared so that what loadTransferPart gives can only come from
		// the saved file, read here by a fresh CheckAccount.
		Arrays.fill(AppMain.naBilling.mIsPremium, false);

		CheckAccount next = new CheckAccount(app);
		next.loadTransferPart(ac);
		assertArrayEquals(new boolean[]{true, false, true, false}, AppMain.naBilling.mIsPremium);
		assertEquals("GS-1230-0003", next.loadTransferCode());
	}

	@Test
	public void refusedCodesAndAMissingServerShowTheirMessages() {
		addAccount("first@example.com");
		launch(true);
		// The first account uses GS-1000-0001 directly, so the server binds that code to it. After
		// the account is switched, the same code belongs to another account and is refused as
		// already active.
		AppMain.checkAccount.setTransferCode("GS-1000-0001");
		assertEquals(CheckAccount.CHECK_SUCCESS, AppMain.checkAccount.connectCheckAccount(Common.TRANSFER_URL, true));
		accounts().removeAllAccounts();
		addAccount("second@example.com");

		// GS-0000-0000 is an unknown code. Each tap at (360, 240) closes the message before the
		// next transfer.
		assertArrayEquals(CheckAccount.STR_CERTIFICATION_NOT_EXIST_CODE, transfer("GS-0000-0000"));
		tap(360, 240);
		assertArrayEquals(CheckAccount.STR_CERTIFICATION_ALREADY_ACTIVE, transfer("GS-1000-0001"));
		tap(360, 240);
		// With the server stopped, the request cannot connect and the game shows the connection
		// error.
		server.stop();
		assertArrayEquals(CheckAccount.STR_CONNECTION_ERROR, transfer("GS-2300-0002"));
	}

	@Test
	public void withoutAnAccountTheChooserOpensAndTheCheckRunsAgain() {
		// No account exists, so after the code is entered the app opens the account chooser,
		// limited to "com.google". Once an account has been added, RESULT_OK runs the check again.
		launch(true);
		frames(2);
		tap(360, 240);
		tap(230, 330);
		ShadowActivity.IntentForResult input = nextStarted();
		shadowOf(app).receiveResult(input.intent, Activity.RESULT_FIRST_USER,
				new Intent().putExtra("gameAppGyakusai_transfer_code", "GS-1230-0003"));
		ShadowActivity.IntentForResult chooser = nextStarted();
		assertEquals(AppMain.REQUEST_CODE_ACCOUNT, chooser.requestCode);
		assertEquals(Arrays.asList("com.google"), Arrays.asList(
				chooser.intent.getStringArrayExtra("allowableAccountTypes")));

		addAccount("chosen@example.com");
		shadowOf(app).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
		assertArrayEquals(CheckAccount.STR_CERTIFICATION_SUCCESS, waitForMessage());
		assertArrayEquals(new boolean[]{true, true, true, false}, AppMain.naBilling.mIsPremium);
	}

	@Test
	public void failedSaveIsReportedAndAShortFileIsNotReadWhole() throws Exception {
		// save before getSaveStream has been called must throw.
		FileCrypt fc = new FileCrypt(RuntimeEnvironment.getApplication(), "ac", "0123456789abcdef", "salt");
		try {
			fc.save(RuntimeEnvironment.getApplication(), "part_data.gs");
			fail("saved although getSaveStream was never called");
		} catch (Exception expected) {
		}
		// The file holds 3 bytes, so reading 5 gives false instead of a partial block, and endRead
		// still succeeds.
		OutputStream out = new CpStorage("short.dat").openOutputStreamSD();
		out.write(new byte[]{1, 2, 3});
		out.close();
		assertTrue(fc.beginReadFromResource("short.dat"));
		assertFalse(fc.read(new byte[5]));
		assertTrue(fc.endRead());
	}

	@Test
	public void accountIsTheHashOfTheGoogleAccountAndIsKept() throws Exception {
		addAccount("user@example.com");
		launch(true);
		// The expected account is the MD5 of the account name joined by "&" to the key string, in
		// Base64 with + / = written - _ , which is the same mapping the server uses for
		// signatures.
		byte[] md5 = MessageDigest.getInstance("MD5").digest("user@example.com&YOUR_TRANSFER_KEY".getBytes("UTF-8"));
		String expected = Base64.getEncoder().encodeToString(md5).replace("+", "-").replace("/", "_").replace("=", ",");
		assertEquals(expected, AppMain.checkAccount.getAccount());
		// Once computed, the hash is kept: removing every account does not change what getAccount
		// returns.
		accounts().removeAllAccounts();
		assertEquals(expected, AppMain.checkAccount.getAccount());
	}
}
