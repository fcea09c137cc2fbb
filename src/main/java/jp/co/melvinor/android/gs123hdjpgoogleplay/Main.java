/*
 * Each frame, proc reads the touch state GCanvas leaves and acts on it in a fixed precedence: a
 * running wait (billing setup, server check or account choice) takes every frame, then an open
 * message, then the current screen's buttons. The server check runs on its own thread and hands
 * back its code through checkResult, which procWait polls; other activities are started through
 * startForResult on the UI thread. draw follows the same precedence, so a button lights only when
 * it can be hit.
 */
package jp.co.melvinor.android.gs123hdjpgoogleplay;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Vibrator;

import com.system.CpAndroid;
import com.system.CpGraphics;
import com.system.CpImage;

/**
 * The game's screens on the 720x480 game area: the home screen with its 購入, 引き継ぎ and ポスター
 * buttons, and the poster screen. GCanvas calls proc() and draw() once a frame.
 */
public class Main {

	public static final int SCREEN_HOME = 0;
	public static final int SCREEN_POSTER = 1;

	/** 0: 横画面, それ以外: 縦画面 */
	public static int orientationMode = 0;
	public static int screen2_y = 0;
	/**
	 * When set, draw adds the frame counter GCanvas.m_iFrameCount near the bottom left.
	 */
	public static boolean debuganime = false;

	/** 押されているボタンの番号(なしは-1) */
	static int btnLight = -1;

	private static final int COLOR_BG = 0x000000;
	private static final int COLOR_BTN = 0x2050b0;
	private static final int COLOR_BTN_LIT = 0xf0c040;
	private static final int COLOR_TEXT = 0xffffff;
	private static final int COLOR_WINDOW = 0x404040;

	private static final String[] HOME_BTN = {"購入", "引き継ぎ", "ポスター"};
	/**
	 * Rectangles are x, y, width, height in the 720x480 game area; find counts the left and top
	 * edges in and the right and bottom edges out.
	 */
	private static final int[][] HOME_RECT = {{240, 110, 240, 64}, {240, 210, 240, 64}, {240, 310, 240, 64}};
	private static final String[] POSTER_BTN = {"セリフ", "1行目", "2行目", "キャラ", "作成", "戻る"};
	private static final int[][] POSTER_RECT = {{20, 20, 180, 60}, {20, 96, 180, 60}, {20, 172, 180, 60},
			{20, 248, 180, 60}, {20, 324, 180, 60}, {20, 400, 180, 60}};
	private static final String[] YES_NO = {"はい", "いいえ"};
	private static final int[][] YES_NO_RECT = {{140, 300, 180, 60}, {400, 300, 180, 60}};
	/**
	 * One rectangle covering the whole game area, so any tap closes a message that has no はい /
	 * いいえ.
	 */
	private static final int[][] WHOLE_RECT = {{0, 0, 720, 480}};
	private static final int[] WINDOW_RECT = {60, 80, 600, 300};

	/** キャラ画像の数(stop0からsub00まで) */
	static final int CHARA_MAX = 6;
	static final String POSTER_FILE = "poster.png";

	/**
	 * waitState values: while not WAIT_NONE, proc hands every frame to procWait and reads no
	 * touches.
	 */
	private static final int WAIT_NONE = 0;
	private static final int WAIT_BILLING = 1;
	private static final int WAIT_CHECK = 2;
	private static final int WAIT_ACCOUNT = 3;

	private int screen = SCREEN_HOME;
	private int waitState = WAIT_NONE;
	private int waitCnt;
	/**
	 * Written by the check thread and read by the game thread; null means the check is still
	 * running.
	 */
	private volatile Integer checkResult;
	/**
	 * Non-null while a message window is open; it takes the touches before the screen buttons do.
	 */
	String[] message;
	private boolean messageYesNo;

	/**
	 * selNo cycles through 0 to 2 and charaNo through 0 to CHARA_MAX - 1; both are passed to the
	 * poster composition.
	 */
	private int selNo;
	private int charaNo;
	CpImage poster;

	public Main() {
		// CpAndroid.m_activity and AppMain.checkAccount have to be set before a Main is made.
		Common.VibSystem = (Vibrator) CpAndroid.m_activity.getSystemService(Context.VIBRATOR_SERVICE);
		// 以前の引き継ぎで保存した購入状態を戻す
		AppMain.checkAccount.loadTransferPart(AppMain.checkAccount.getAccount());
	}

	public static void clearBtnLight() {
		btnLight = -1;
	}

	public int getScreenPhase() {
		return screen;
	}

	/**
	 * The frame after a resume: only the light is cleared, the screen stays.
	 */
	public void resumeNaviStat() {
		clearBtnLight();
	}

	public void releaseGame() {
		if (poster != null) {
			poster.dispose();
			poster = null;
		}
	}

	/** ポスターの保存先(区切り文字で終わる) */
	static String posterPath() {
		return Environment.getExternalStorageDirectory().getPath() + "/Pictures/";
	}

	public void proc() {
		// 引き継ぎコードが入力されたら認証を始める
		if (AppMain.checkAccount.getTransferCodeFlag()) {
			// The flag is cleared first so the check starts once per entered code, even while a
			// message is open.
			AppMain.checkAccount.setTransferCodeFlag(false);
			startCheck();
		}
		if (waitState != WAIT_NONE) {
			procWait();
			return;
		}
		if (message != null) {
			// A yes/no message listens only to its two buttons; a plain one closes on any tap.
			int hit = touch(messageYesNo ? YES_NO_RECT : WHOLE_RECT);
			if (hit >= 0) {
				message = null;
				// Only はい opens the code input; いいえ just closes the message.
				if (messageYesNo && hit == 0) {
					openTransferInput();
				}
			}
			return;
		}
		if (screen == SCREEN_HOME) {
			procHome(touch(HOME_RECT));
		} else {
			procPoster(touch(POSTER_RECT));
		}
	}

	private void procHome(int hit) {
		switch (hit) {
			case 0:
				// The list is not opened here: procWait opens it once billing setup has finished.
				waitState = WAIT_BILLING;
				waitCnt = 0;
				break;
			case 1:
				showMessage(CheckAccount.STR_GOTO_INPUT_TRANSFER_CODE, true);
				break;
			case 2:
				screen = SCREEN_POSTER;
				break;
			default:
				break;
		}
	}

	private void procPoster(int hit) {
		switch (hit) {
			case 0:
				selNo = (selNo + 1) % 3;
				break;
			case 1:
			case 2:
				// Buttons 1 and 2 choose text field 0 and 1 before the input activity starts.
				AppMain.textFieldNo = hit - 1;
				startForResult(new Intent(CpAndroid.m_activity, SubActivity.class), 1);
				break;
			case 3:
				charaNo = (charaNo + 1) % CHARA_MAX;
				break;
			case 4:
				// The previous poster's bitmap is released before the new one replaces it.
				releaseGame();
				poster = CompositionImg.Composition(selNo, AppMain.textField[0], AppMain.textField[1],
						posterPath(), POSTER_FILE, charaNo);
				break;
			case 5:
				screen = SCREEN_HOME;
				break;
			default:
				break;
		}
	}

	private void procWait() {
		switch (waitState) {
			case WAIT_BILLING:
				// 課金の準備ができるまで最大billingSetupCntフレーム待つ
				if (AppMain.billingSetupFinish) {
					waitState = WAIT_NONE;
					Intent it = new Intent(CpAndroid.m_activity, BillingList.class);
					it.putExtra(NaBilling.BILLING_PUT_EXTRA_KEY_GS1, AppMain.naBilling.mIsPremium[0]);
					it.putExtra(NaBilling.BILLING_PUT_EXTRA_KEY_GS2, AppMain.naBilling.mIsPremium[1]);
					it.putExtra(NaBilling.BILLING_PUT_EXTRA_KEY_GS3, AppMain.naBilling.mIsPremium[2]);
					startForResult(it, NaBilling.REQUEST_CODE_PURCHASE_PREMIUM);
				} else if (++waitCnt >= AppMain.billingSetupCnt) {
					// Reached when waitCnt, counted only on frames spent waiting, hits
					// billingSetupCnt: with 5 the error shows on the fifth waiting frame;
					// showMessage also ends the wait.
					showMessage(CheckAccount.STR_CONNECTION_ERROR, false);
				}
				break;
			case WAIT_CHECK:
				// The volatile field is read once so the null test and the value used agree.
				Integer ret = checkResult;
				if (ret != null) {
					checkDone(ret);
				}
				break;
			case WAIT_ACCOUNT:
				// accountchecknum is -1 while the account chooser is open; 1 restarts the check, 0
				// ends with an error, and any other value keeps waiting.
				if (AppMain.accountchecknum == 1) {
					startCheck();
				} else if (AppMain.accountchecknum == 0) {
					showMessage(CheckAccount.STR_CERTIFICATION_ERROR, false);
				}
				break;
			default:
				break;
		}
	}

	private void openTransferInput() {
		// orientationMode 0 picks the landscape input screen, any other value the portrait one;
		// the saved code goes along as an extra.
		Intent it = new Intent(CpAndroid.m_activity,
				orientationMode == 0 ? InputTransferCode.class : InputTransferCodePortrait.class);
		it.putExtra(CheckAccount.EXTRA_NAME_FOR_INPUT_TRANSFER_CODE, AppMain.checkAccount.loadTransferCode());
		startForResult(it, CheckAccount.REQUEST_CODE_INPUT_TRANSFER_CODE);
	}

	/**
	 * 引き継ぎサーバへの認証をゲームスレッドの外で行う
	 */
	private void startCheck() {
		// waitState and checkResult are set before the thread starts, so the next procWait sees a
		// running check rather than an earlier result.
		waitState = WAIT_CHECK;
		checkResult = null;
		new Thread(new Runnable() {
			@Override
			public void run() {
				checkResult = AppMain.checkAccount.connectCheckAccount(Common.TRANSFER_URL, true);
			}
		}).start();
	}

	private void checkDone(int ret) {
		CheckAccount ca = AppMain.checkAccount;
		String[] msg;
		switch (ret) {
			case CheckAccount.CHECK_NOT_ACCOUNT:
				// アカウントを選んでもらい、選ばれたら認証をやり直す
				waitState = WAIT_ACCOUNT;
				// The return below skips showMessage, so the wait goes on in WAIT_ACCOUNT until
				// the chooser's result sets accountchecknum.
				AppMain.accountchecknum = -1;
				startForResult(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
						false, null, null, null, null), AppMain.REQUEST_CODE_ACCOUNT);
				return;
			case CheckAccount.CHECK_SUCCESS:
				// On success the code and the purchase state for this account are saved, the same
				// state the constructor loads back.
				ca.saveTransferCode(ca.getTransferCode());
				ca.saveTransferPart(ca.getAccount());
				msg = CheckAccount.STR_CERTIFICATION_SUCCESS;
				break;
			case CheckAccount.ACTIVATE_MAINTENANCE:
				msg = CheckAccount.STR_CERTIFICATION_SERVER_MAINTENANCE;
				break;
			case CheckAccount.ACTIVATE_NOT_EXIST_CODE:
				msg = CheckAccount.STR_CERTIFICATION_NOT_EXIST_CODE;
				break;
			case CheckAccount.ACTIVATE_INVALID_CODE:
				msg = CheckAccount.STR_CERTIFICATION_INVALID_CODE;
				break;
			case CheckAccount.ACTIVATE_ALREADY_ACTIVE:
				msg = CheckAccount.STR_CERTIFICATION_ALREADY_ACTIVE;
				break;
			case CheckAccount.ACTIVATE_NEED_PARAM:
			// Three request-side failures share one message; unknown codes fall to the connection
			// error.
			case CheckAccount.ACTIVATE_REQUEST_ERROR:
			case CheckAccount.ACTIVATE_REQUEST_BOOT_ERROR:
				msg = CheckAccount.STR_CERTIFICATION_REQUEST_ERROR;
				break;
			case CheckAccount.ACTIVATE_SERVER_DOWN:
				msg = CheckAccount.STR_CERTIFICATION_SERVER_DOWN;
				break;
			case CheckAccount.ACTIVATE_SERVER_END:
				msg = CheckAccount.STR_CERTIFICATION_SERVER_END;
				break;
			case CheckAccount.ACTIVATE_SERVER_ERROR:
				msg = CheckAccount.STR_CERTIFICATION_SERVER_ERROR;
				break;
			default:
				msg = CheckAccount.STR_CONNECTION_ERROR;
				break;
		}
		showMessage(msg, false);
	}

	/**
	 * Shows a message over the screen; it closes with a tap, or with はい / いいえ.
	 */
	private void showMessage(String[] msg, boolean yesNo) {
		// Showing a message ends any wait, so the message window replaces the 通信中 window.
		waitState = WAIT_NONE;
		message = msg;
		messageYesNo = yesNo;
		clearBtnLight();
	}

	private static void startForResult(final Intent intent, final int requestCode) {
		final Activity activity = CpAndroid.m_activity;
		// The start is posted to the activity's UI thread, since the caller is the per-frame code.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.startActivityForResult(intent, requestCode);
			}
		});
	}

	/**
	 * Lights the button under a press and gives the button that a release inside it ends, or -1.
	 * The touch state is in screen pixels less the offsets; the game area is divided out here.
	 */
	private static int touch(int[][] rects) {
		// Example: press on 購入, slide onto 引き継ぎ and release; the light follows the finger, but the
		// release and the start push fall in different buttons, so -1 comes back and nothing
		// fires.
		if (GCanvas.m_pressFlg) {
			btnLight = find(rects, GCanvas.m_moveX, GCanvas.m_moveY);
		} else if (GCanvas.m_releaseFlg) {
			btnLight = -1;
			int hit = find(rects, GCanvas.m_releaseX, GCanvas.m_releaseY);
			if (hit >= 0 && hit == find(rects, GCanvas.start_push_x, GCanvas.start_push_y)) {
				return hit;
			}
		}
		return -1;
	}

	private static int find(int[][] rects, int x, int y) {
		// Example: with touch_Scale 320/480, a touch at (240, 100) maps to (360, 150), inside the
		// 購入 rectangle.
		int gx = (int) (x / GCanvas.touch_Scale);
		int gy = (int) (y / GCanvas.touch_Scale);
		for (int i = 0; i < rects.length; i++) {
			int[] r = rects[i];
			if (gx >= r[0] && gx < r[0] + r[2] && gy >= r[1] && gy < r[1] + r[3]) {
				return i;
			}
		}
		return -1;
	}

	public void draw(CpGraphics g, int phase) {
		g.setColor(COLOR_BG);
		// The background replaces every pixel of the 720x480 area, so nothing of the last frame
		// stays.
		g.fillRect(0, 0, 720, 480, false);
		if (phase == SCREEN_HOME) {
			// Buttons light only when they can take touches, that is with no message and no wait.
			drawButtons(g, HOME_RECT, HOME_BTN, message == null && waitState == WAIT_NONE);
		} else {
			drawButtons(g, POSTER_RECT, POSTER_BTN, message == null && waitState == WAIT_NONE);
			g.setColor(COLOR_TEXT);
			g.drawString("セリフ " + (selNo + 1) + "  キャラ " + (charaNo + 1), 220, 20);
			g.drawString("1: " + (AppMain.textField[0] == null ? "" : AppMain.textField[0]), 220, 60);
			g.drawString("2: " + (AppMain.textField[1] == null ? "" : AppMain.textField[1]), 220, 100);
			if (poster != null) {
				int h = 330;
				// The preview is 330 pixels high and keeps its aspect: a 600x900 poster draws 220
				// wide; the multiply comes before the divide to keep integer precision.
				int w = poster.getWidth() * h / poster.getHeight();
				g.drawImage(poster, 220, 140, w, h, 0, 0, poster.getWidth(), poster.getHeight(), false);
			}
		}
		// The 通信中 window wins over a message, matching the order in proc.
		if (waitState != WAIT_NONE) {
			drawWindow(g, new String[]{"通信中…"});
		} else if (message != null) {
			drawWindow(g, message);
			if (messageYesNo) {
				drawButtons(g, YES_NO_RECT, YES_NO, true);
			}
		}
		if (debuganime) {
			g.setColor(COLOR_TEXT);
			g.drawString("FRAME " + GCanvas.m_iFrameCount, 8, 448);
		}
	}

	private static void drawButtons(CpGraphics g, int[][] rects, String[] labels, boolean active) {
		for (int i = 0; i < rects.length; i++) {
			int[] r = rects[i];
			boolean lit = active && i == btnLight;
			g.setColor(lit ? COLOR_BTN_LIT : COLOR_BTN);
			g.fillRect(r[0], r[1], r[2], r[3], false);
			g.setColor(lit ? COLOR_BG : COLOR_TEXT);
			g.drawString(labels[i], r[0] + 20, r[1] + 16);
		}
	}

	private static void drawWindow(CpGraphics g, String[] lines) {
		g.setColor(COLOR_WINDOW);
		g.fillRect(WINDOW_RECT[0], WINDOW_RECT[1], WINDOW_RECT[2], WINDOW_RECT[3], false);
		g.setColor(COLOR_TEXT);
		for (int i = 0; i < lines.length; i++) {
			// Lines start 24 pixels inside the window's top and are 40 pixels apart.
			g.drawString(lines[i], WINDOW_RECT[0] + 30, WINDOW_RECT[1] + 24 + i * 40);
		}
	}
}
