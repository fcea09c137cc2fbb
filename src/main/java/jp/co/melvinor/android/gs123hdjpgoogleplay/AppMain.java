/*
 * Hosts the game in a landscape, screen-on activity that shares one GCanvas across activity
 * instances and runs its lifecycle. onCreate asks for missing storage and account permissions,
 * fixes the drawing size and starts the account check and billing setup. onResume and onPause
 * start and stop the canvas surface and sound under s_lock, with KeyguardTask holding the start
 * back until the screen is unlocked. Results from the text input, billing list, transfer code and
 * account screens arrive in onActivityResult and are left in public static fields for other code
 * to poll. The native library supplies the pixel filters that the static app_* wrappers call.
 */
package jp.co.melvinor.android.gs123hdjpgoogleplay;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.system.CpAndroid;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AppMain extends Activity implements GCanvas.ThreadListener, Handler.Callback {

	private GCanvas m_canvas;

	public int s_screen_width;

	public int s_screen_height;

	/**
	 * Static so the canvas outlives this activity instance; onResume builds it only while null,
	 * and onEnd nulls it so the next resume builds a new one.
	 */
	public static GCanvas s_canvas;

	private Handler handler;

	private KeyguardManager m_key_mgr;

	/**
	 * Non-null only while onResume is waiting for the keyguard to clear; it is read and cleared
	 * under s_lock by onPause and KeyguardTask.
	 */
	private Timer m_keyguard_timer;

	/**********
	 * JNI Load
	 **********/
	static {
		System.loadLibrary("Monochrome");
	}

	private final int REQUEST_PERMISSION = 1000;
	private String[] permissionList;

	public static String IMSI;
	public static int textFieldNo = 0;
	/**
	 * Two text slots; onActivityResult writes the text typed for request code 1 into the slot
	 * chosen by textFieldNo.
	 */
	public static String[] textField = new String[2];
	/* テキストフィールド仮カウント退避用 */
	public static String[] tmp_textField = new String[2];
	public static boolean purchaseFlg = false;
	public static boolean accountcheckFlg = false;
	/**
	 * Starts at -1 and stays there until the account check returns: 1 when it returns RESULT_OK, 0
	 * otherwise.
	 */
	public static int accountchecknum = -1;
	/**
	 * アカウント待受
	 */
	public static final int REQUEST_CODE_ACCOUNT = 9517;
	/**
	 * Billing
	 */
	public static NaBilling naBilling = null;
	/**
	 * アカウントチェック
	 */
	public static CheckAccount checkAccount = null;
	public static boolean backFlg = false;

	public static boolean billingSetupFinish = false;
	public static int billingSetupCnt = 200;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		CpAndroid.m_activity = this;
		// Runtime permissions exist only from API 23, so older devices skip the check. A non-empty
		// list opens the system prompt, and onRequestPermissionsResult then restarts or ends the
		// app.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			permissionList = checkPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
					, Manifest.permission.GET_ACCOUNTS});
			if (permissionList.length > 0) {
				requestMissingPermissions(permissionList);
			}
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		m_key_mgr = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		// 画面サイズ取得
		s_screen_width = getWindow().getWindowManager().getDefaultDisplay()
				.getWidth();
		s_screen_height = getWindow().getWindowManager().getDefaultDisplay()
				.getHeight();
		// 常に横長として描画する。
		if (s_screen_width < s_screen_height) {
			int tmp = s_screen_width;
			s_screen_width = s_screen_height;
			s_screen_height = tmp;
		}
		//アカウントチェッククラスを生成
		checkAccount = new CheckAccount(this);

		//Google Play課金
		handler = new Handler(this);
		// 購入データ
		naBilling = new NaBilling(this, handler);
		// The billing setup result comes back on handler as a message and is handled by
		// handleMessage.
		naBilling.setupBilling();
	}
	//permission

	public String[] checkPermission(String[] permission_name) {
		// Returns only the permissions not yet granted, in input order, and an empty array when
		// all of them are held.
		int i;
		String permission;
		List<String> notGranted = new ArrayList<String>();
		for (i = 0; i < permission_name.length; i++) {
			permission = permission_name[i];
			int permissionCheck = ContextCompat.checkSelfPermission(this,
					permission);
			// 未許可のパーミッションを集める
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				notGranted.add(permission_name[i]);
			}
		}

		return toStringArray(notGranted);
	}

	private void requestMissingPermissions(String[] permission_name) {
		ActivityCompat.requestPermissions(this, permission_name,
				REQUEST_PERMISSION);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Both restart and exit end the process, so the loop stops at the first permission that
		// triggers either. The restart test reads grantResults[0] for both cases. If the first
		// result is granted, the app restarts on the first pass. Otherwise the denied permission
		// being checked ends the app.
		if (requestCode == REQUEST_PERMISSION) {
			for (int i = 0; i < permissions.length; i++) {
				String permission = permissions[i];
				int grantResult = grantResults[i];

				/* いずれかのパーミッションが許可されたらアプリ再起動 */
				switch (permission) {

					case Manifest.permission.WRITE_EXTERNAL_STORAGE:
						if (grantResults.length > 0) {
							if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
								/* アプリ再起動 */
								appReboot();
							}
						}
						if (grantResult != PackageManager.PERMISSION_GRANTED) {
							/* アプリ終了 */
							appTerminate();
						}
						break;
					case Manifest.permission.GET_ACCOUNTS:
						if (grantResults.length > 0) {
							if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
								/* アプリ再起動 */
								appReboot();
							}
						}
						if (grantResult != PackageManager.PERMISSION_GRANTED) {
							/* アプリ終了 */
							appTerminate();
						}
						break;
					default:
						break;
				}
			}
		}
	}

	/* アプリ再起動 */
	public static void appReboot() {
		Intent intent = new Intent(CpAndroid.m_activity, AppMain.class);
		int pendingIntentId = 1;
		// FLAG_CANCEL_CURRENT replaces any pending launch with the same request id, so repeated
		// calls leave at most one relaunch queued.
		PendingIntent pendingIntent = PendingIntent.getActivity(CpAndroid.m_activity, pendingIntentId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager) CpAndroid.m_activity.getSystemService(Context.ALARM_SERVICE);
		// The alarm fires 100 ms later and relaunches AppMain once System.exit below has killed
		// this process.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
		System.exit(0);
	}

	public static void appTerminate() {
		CpAndroid.m_activity.finish();
		System.exit(0);
	}

	private String[] toStringArray(List<String> stringList) {
		return stringList.toArray(new String[stringList.size()]);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The menu is cleared and rebuilt each time it is prepared, so items are not duplicated.
		// Outside debug mode the menu stays empty.
		if (Common.DEBUG_MODE) {
			menu.clear();
			menu.add(1, 1, 1, getResources().getString(R.string.menu_man))
					.setIcon(android.R.drawable.ic_menu_info_details);

			menu.add(1, 2, 1, getResources().getString(R.string.menu_deb_man))
					.setIcon(android.R.drawable.ic_menu_info_details);

			menu.add(2, 0, 1, "FPS_Normal").setIcon(
					android.R.drawable.ic_menu_info_details);

			menu.add(2, 1, 1, "FPS_5").setIcon(
					android.R.drawable.ic_menu_info_details);

			menu.add(2, 2, 1, "FPS_30").setIcon(
					android.R.drawable.ic_menu_info_details);

			menu.add(2, 3, 1, "FPS_60").setIcon(
					android.R.drawable.ic_menu_info_details);

			menu.add(2, 4, 1, "デバッグアニメーション").setIcon(
					android.R.drawable.ic_menu_info_details);
		}
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		DBGPRINT("item.getGroupId()=" + item.getGroupId() + ":item.getItemId()=" + item.getItemId());
		// Only group 2 items take effect: 0 to 3 set the canvas debug frame rate (0, 5, 30 or 60),
		// and 4 flips Main.debuganime. Group 1 items are accepted but do nothing here.
		if (item.getGroupId() == 2)
			switch (item.getItemId()) {
				case 0:
					GCanvas.DEBUG_FPS = 0;
					break;
				case 1:
					GCanvas.DEBUG_FPS = 5;
					break;
				case 2:
					GCanvas.DEBUG_FPS = 30;
					break;
				case 3:
					GCanvas.DEBUG_FPS = 60;
					break;
				case 4:
					if (Main.debuganime) {
						Main.debuganime = false;
					} else {
						Main.debuganime = true;
					}
					break;
				default:
					break;
			}
		return true;
	}

	@Override
	protected void onPause() {
		DBGPRINT("onPause");
		super.onPause();
		CpAndroid.m_is_app_active = false;
		// サウンドを停止する
		GCanvas.m_rsm_flg = true;
		GCanvas.suspendSnd();

		// Cancelling under s_lock means a pending KeyguardTask finds the timer null and does not
		// start the canvas after the activity has paused.
		synchronized (s_lock) {
			if (m_keyguard_timer != null) {
				m_keyguard_timer.cancel();
				m_keyguard_timer = null;
			}
		}
		m_canvas.onAppDestroyed();
		m_canvas.destroySurface();

		System.gc();
	}

	/**
	 * wait needs this object's monitor, hence synchronized. An interrupt is swallowed, so the call
	 * may return before msec has passed.
	 */
	public synchronized void sleep(long msec) {
		try {
			wait(msec);
		} catch (InterruptedException e) {
		}
	}

	/**** 一時停止からの再開 ****/
	@Override
	protected void onResume() {

		super.onResume();

		DBGPRINT("call onResume");

		synchronized (s_lock) {
			if (s_canvas == null) {
				s_canvas = new GCanvas(s_screen_width, s_screen_height);
			}
			try {
				Common.VibSystem.cancel();
			} catch (Exception e) {
			}
			// Clears touch, button-light and vibration state left over from before the pause, so
			// stale input is not replayed.
			GCanvas.touchClear();
			Main.clearBtnLight();
			m_canvas = s_canvas;

			// While the lock screen is up, the canvas start is deferred: KeyguardTask checks 500
			// ms after scheduling and then every 2000 ms.
			if (m_key_mgr.inKeyguardRestrictedInputMode()) {
				m_keyguard_timer = new Timer();
				m_keyguard_timer.schedule(new KeyguardTask(), 500, 2000);
			} else {
				// The listener is registered again after a terminated session, or when no Main
				// instance exists, so onEnd is reached for the new run.
				if (GCanvas.m_terminate_app || GCanvas.main == null) {
					GCanvas.m_terminate_app = false;
					m_canvas.setThreadListener(this);
				}
				m_canvas.setAppStart(true);
			}

			m_canvas.createSurface();

			// サウンドを再開する
			GCanvas.resumeSnd();
			CpAndroid.m_is_app_active = true;

		}

	}

	/**
	 * Polls the keyguard from the timer thread and starts the deferred canvas once input is no
	 * longer restricted.
	 */
	private class KeyguardTask extends TimerTask {

		@Override
		public void run() {
			if (!m_key_mgr.inKeyguardRestrictedInputMode()) {
				// The first run after unlock cancels and clears the timer, so the canvas is
				// started only once; onPause clears it under the same lock.
				synchronized (s_lock) {
					if (m_keyguard_timer != null) {
						m_keyguard_timer.cancel();
						m_keyguard_timer = null;

						m_canvas.setAppStart(true);
						m_canvas.onActivate();
					}
				}
			}
		}

	}

	private final static Object s_lock = new Object();

	@Override
	protected Dialog onCreateDialog(int id) {
		super.onCreateDialog(id);
		return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
		super.onWindowAttributesChanged(params);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
	}

	/****************************/
	/* キー入力イベント */
	/****************************/
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = true;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// Key-downs other than BACK go to the canvas and then also to super.
			switch (event.getKeyCode()) {
				// 終了確認
				case KeyEvent.KEYCODE_BACK:
					// BACK never reaches super, so the system default of finishing the activity is
					// replaced by this dialog. Yes leads to appEnd, and No only closes the dialog.
					new AlertDialog.Builder(this).setTitle("終了確認")
							.setMessage("アプリを終了します\nよろしいですか？")
							.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											appEnd();
										}
									})
							.setNeutralButton("No",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).show();
					return ret;

				default:
					m_canvas.keyReleased(event.getKeyCode());
					break;
			}

		} else if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (event.getKeyCode()) {
				// BACK を止める
				case KeyEvent.KEYCODE_BACK:
					// The matching BACK key-up is also consumed so the default handling never sees
					// a complete BACK press.
					return ret;
				default:
					break;
			}
		}
		ret = super.dispatchKeyEvent(event);
		return ret;
	}

	@Override
	public void onEnd() {
		DBGPRINT("onEnd");
		// Cleanup runs only when the canvas has flagged termination. Any exception from teardown
		// is printed and ignored.
		if (GCanvas.m_terminate_app) {
			try {
				naBilling.tearDownBilling();
				s_canvas = null;
				m_canvas.onDestroy();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void appEnd() {
		DBGPRINT("appEnd");
		// Sends BACK into the canvas as a key press and registers this activity as its thread
		// listener, the ThreadListener whose onEnd is implemented above.
		m_canvas.keyPressed(KeyEvent.KEYCODE_BACK);
		m_canvas.setThreadListener(this);
	}

	public static void app_setMonochrome(int[] aPixelData, int aWidth, int aHeight){

		// Requests a garbage collection before passing the pixel buffer and its size to the native
		// routine. The other app_* wrappers below follow the same pattern.
		System.gc();

		jnisetMonochrome(aPixelData, aWidth, aHeight);
	}

	/**
	* JNI Load
	*/
	public static native void jnisetMonochrome(int[] aPixelData, int aWidth, int aHeight);

	/**
	 * JNI Load
	 */
	public static void app_setSepiaMonochrome(int[] aPixelData, int aWidth, int aHeight){

		System.gc();

		jnisetSepiaMonochrome(aPixelData, aWidth, aHeight);
	}
	public static native void jnisetSepiaMonochrome(int[] aPixelData, int aWidth, int aHeight);

	/**
	 * JNI Load
	 */
	public static void app_redMonochrome(int[] aPixelData, int aWidth, int aHeight){

		System.gc();

		jniredMonochrome(aPixelData, aWidth, aHeight);
	}
	public static native void jniredMonochrome(int[] aPixelData, int aWidth, int aHeight);

	/**
	 * JNI Load
	 */
	public static void app_setnegaPosi(int[] aPixelData, int aWidth, int aHeight){

		System.gc();

		jnisetnegaPosi(aPixelData, aWidth, aHeight);
	}
	public static native void jnisetnegaPosi(int[] aPixelData, int aWidth, int aHeight);

	/**
	 * JNI Load
	 */
	public static void app_setAlpha(int[] aPixelData, int aWidth, int aHeight){

		System.gc();

		jnisetAlpha(aPixelData, aWidth, aHeight);
	}
	public static native void jnisetAlpha(int[] aPixelData, int aWidth, int aHeight);
	/****************************/
	/* 戻る */
	/****************************/
	@Override
	protected void onActivityResult(int  requestCode, int  resultCode, Intent  intent) {
		// Request codes handled here: 1 is text input, 9317 is the billing list, 9417 is the
		// transfer code and REQUEST_CODE_ACCOUNT is the account check. The first three expect
		// RESULT_FIRST_USER; the account check expects RESULT_OK.
		if(requestCode == 1){
			if(resultCode == RESULT_FIRST_USER){
				Bundle extras = intent.getExtras();
				String value = extras.getString("gameAppGyakusai");
				/* 文字入力したら格納 */
				textField[textFieldNo] = value;
			}
			super.onActivityResult(requestCode, resultCode, intent);
		}else if(requestCode == NaBilling.REQUEST_CODE_PURCHASE_PREMIUM){
			if(resultCode == RESULT_FIRST_USER){
				super.onActivityResult(requestCode, resultCode, intent);
				/**
				 * Billing
				 */
				Bundle extras = intent.getExtras();
				// Reads four flags, purchaseType0 to purchaseType3, matching the extras written by
				// BillingList.backToMain. A missing extra counts as not purchased.
				for(int i=0; i<4; i++){
					naBilling.mIsPremium[i] = extras.getBoolean("purchaseType" + i, false);
				}
			}
		/**
		 * アカウント移行
		 */
		}else if(requestCode == CheckAccount.REQUEST_CODE_INPUT_TRANSFER_CODE){
			if(resultCode == RESULT_FIRST_USER){
				super.onActivityResult(requestCode, resultCode, intent);
				String value = intent.getExtras().getString("gameAppGyakusai_transfer_code");
				DBGPRINT("REQUEST_CODE_INPUT_TRANSFER_CODE:" + value);
				// The code and its flag are stored together so the account check can tell that a
				// transfer code has been entered.
				checkAccount.setTransferCode(value);
				checkAccount.setTransferCodeFlag(true);
			}
		}else if(requestCode == REQUEST_CODE_ACCOUNT){
			// Any result other than RESULT_OK, including cancel, records 0 so a poller can tell a
			// failed check from one still pending (-1).
			if(resultCode == RESULT_OK){
				super.onActivityResult(requestCode, resultCode, intent);
				/**
				 * 引継ぎ
				 */
				accountcheckFlg = true;
				accountchecknum = 1;
			}else{
				accountchecknum = 0;
			}
		}else{
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/******************************/
	/* Google Play課金 */
	/******************************/
	@Override
	public boolean handleMessage(Message msg) {
		boolean ret = false;
		// Only BILLING_SETUP_OK reports the message as handled. Other codes are ignored, and a
		// failed setup leaves billingSetupFinish false.
		switch(msg.what) {
		case NaBilling.BILLING_SETUP_OK:
			DBGPRINT("handleMessage:NaBilling.BILLING_SETUP_OK");
			billingSetupFinish = true;
			ret = true;
			break;
		case NaBilling.BILLING_SETUP_NG:
			DBGPRINT("handleMessage:NaBilling.BILLING_SETUP_NG");
			billingSetupFinish = false;
			break;
		}
		return ret;
	}
	/**
	 * The body is empty, so every DBGPRINT call in this class produces no output.
	 */
	void DBGPRINT(String str){
	}

	//NDKとの連携
	public native String  stringFromJNI();

}
