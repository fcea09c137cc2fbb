/*
 * Runs the game on its own thread. Each frame that passes the frame-rate check copies buffered
 * touch input and lets Main update and draw into a 720-pixel square offscreen image. It then tiles
 * a wallpaper over the device canvas and scales or rotates the offscreen and menu images onto it.
 * Touch callbacks arrive on another thread and write the m_tmp* fields under the instance lock;
 * touchUpdate copies them into the m_* fields, so input stays fixed for a whole frame. onInit
 * starts the thread, run builds surfaces and touch scaling once through construct, and
 * onAppDestroyed ends the loop.
 */
package jp.co.melvinor.android.gs123hdjpgoogleplay;

import android.view.KeyEvent;

import com.system.CpApplication;
import com.system.CpCanvas;
import com.system.CpFont;
import com.system.CpGraphics;
import com.system.CpImage;
import com.system.CpSoundPlayer;

import java.util.Random;

public class GCanvas extends CpCanvas implements Runnable{

	/**
	 * Size of the offscreen image m_off_img; in the upright layout exe copies only its top 720x480
	 * area.
	 */
	public static final int DISP_W								= 720;
	public static final int DISP_H								= 720;

	public static final int GAME_SOFTLABEL_COLOR					= 0xFFFFFF;
	public static final int GAME_BG_COLOR						= 0x000000;

	private static final int DRAW_LEFT							= 0;
	private static final int DRAW_CENTER							= 1;
	private static final int DRAW_RIGHT							= 2;

	public static final int scaleMode							= 3;

	public static int DEVICE_W;
	public static int DEVICE_H;
	public static int DISPLAY_W = 0;
	public static int DISPLAY_H = 0;

	public static CpFont m_font;
	public static int font_Size;

	public static int m_iSoftlabel1;
	public static int m_iSoftlabel2;


	public static boolean m_touchFlg;
	public static int releaseCount;

	private static CpImage m_off_img;
	public static CpImage m_menu_img;
	public static CpImage LowImage;
	private static CpGraphics offGrp;
	private static CpGraphics offGrpBottom;


	public static Main main;
	public static int m_iFrameCount = 0;
	public static boolean m_terminate_app;

	public static boolean dialog_draw = false;
	public static boolean m_pressFlg;
	public static int m_pressX;
	public static int m_pressY;
	public static boolean m_releaseFlg;
	public static int m_releaseX;
	public static int m_releaseY;
	public static boolean m_moveFlg;
	public static int m_moveX;
	public static int m_moveY;

	public static int DEBUG_FPS = 0;
	public static int tmpNowFPS = 0;

	/**
	 * Set by onInit and cleared at the end of run, so onInit starts a new thread only after the
	 * previous one has finished.
	 */
	private Thread m_main_thread = null;

	public static int chip_h_cnt, chip_w_cnt;

	public static CpSoundPlayer AudioManLoop;

	private static CpImage bgChip = null;
	private static Random rnd = new Random();

	public static boolean m_rsm_flg = false;
	public static int resumeCnt = 0;

	public GCanvas(int width, int height) {
		super(width, height);
	}
	private long lastGameProcTime = 0;
	private byte LockTime = 0;
	private int frameTime = 0;
	private int FPS = 10;
	/**
	 * Records which wallpaper bgChip holds: -1 none yet, 0 the upright one, 1 the rotated one. exe
	 * reloads the wallpaper only when this differs from the current orientation.
	 */
	private byte bgChip_Num = -1;

	int EnglishMode;
	int GSAIBAN_ERROR;
	int MEM_ERROR;
	int font_chg;
	boolean m_bAppTerminate;
	boolean m_bBrowserCheckType;
	boolean m_bDispQRCode;
	boolean m_bLAppIsComm;
	boolean m_bLAppIsVib;
	int m_fontHeight;
	int m_fontWidth;
	int m_iKeyCancelCnt;
	int m_iLAppContinueType;
	int m_iLAppLaunchAppState;
	int m_iLAppPart1;
	int m_iLAppPart2;
	int m_iLAppVolSound;
	private boolean m_invalid;
	private boolean m_invalid2;
	private boolean m_rotateFlg;
	private int m_rsmVol;
	int m_winDevice;
	boolean w62s;
	boolean w62s_first;
	private Random m_random = new Random();

	private void construct() {

		try {
			m_rsm_flg = false;
			m_terminate_app = false;

			m_font = CpFont.getDefaultFont();
			font_Size = 24;

			DEVICE_W = getWidth();
			DEVICE_H = getHeight();

			// 画面を埋める背景チップ(240px角)の枚数
			chip_w_cnt = DEVICE_W / 240;
			// Ceiling division so that partial tiles still get covered: a width of 1080 gives 4
			// full tiles plus a remainder, so 5.
			if((DEVICE_W % 240) != 0){
				chip_w_cnt++;
			}

			chip_h_cnt = DEVICE_H / 240;
			if((DEVICE_H % 240) != 0){
				chip_h_cnt++;
			}

			DISPLAY_H = DEVICE_H;
			DISPLAY_W = DEVICE_W;
			m_off_img = CpImage.createImage( DISP_W, DISP_H);

			offGrp = m_off_img.getGraphics();
			offGrp.setColor( GAME_BG_COLOR, GAME_BG_COLOR, GAME_BG_COLOR);
			offGrp.fillRect( 0, 0, DISP_W, DISP_H, false);
			offGrp.setFont(m_font);

			m_menu_img = CpImage.createImage(480, 480);
			offGrpBottom = m_menu_img.getGraphics();
			offGrpBottom.setColor(GAME_BG_COLOR, GAME_BG_COLOR, GAME_BG_COLOR);
			offGrpBottom.fillRect(0, 0, 480, 480, false);
			offGrpBottom.setFont(m_font);

			if(LowImage == null){
				LowImage = CpImage.createImage(R.drawable.row_bg);
			}

			m_iFrameCount = 0;

			int height = 480;
			main = new Main();

			//画面サイズに合わせたタッチ位置の補正値を算出
			if(getHeight() > height){
				// touch_Scale maps the 480-pixel game height onto the device height. A device 1920
				// wide and 1080 high gives 2.25, and touch_offset (1920 - 1620) / 2 = 150 centres
				// the scaled 720-wide image.
				touch_Scale = (float)getHeight() / (float)height;
				// With a fixed scale the image stays at 1:1 and is also centred vertically: a
				// height of 1080 gives touch_offsetY 300.
				if(Common.DISPLAY_SCALE_FIXED == 1){
					touch_Scale = 1.0f;
				}

				touch_offset = (getWidth() - (int)(touch_Scale * 720)) / 2;
				if(Common.DISPLAY_SCALE_FIXED == 1){
					touch_offsetY = (getHeight() - 480) / 2;
				}
				else{
					touch_offsetY = 0;
				}
			}
			else {
				// On screens 480 pixels high or less the scale is at most 1, and touch_offsetY
				// keeps its earlier value.
				touch_Scale = (float)getHeight() / (float)height;
				touch_offset = (getWidth() - (int)(touch_Scale * 720)) / 2;
			}
		}
		catch(Exception e) {
		}
	}
	public static float touch_Scale;					//縦ブレ表示に合わせたタッチの補正
	/**
	 * Subtracted from raw touch x so that 0 is the left edge of the centred game image. The
	 * pointer handlers subtract it but do not divide by touch_Scale.
	 */
	public static int touch_offset;
	public static int touch_offsetY;

	public static final int TEXID_UNKNOWN		= 0x0000;
	public static final int TEXID_GAME_START		= 0x0001;
	public static final int TEXID_GAME_END		= 0x0100;
	public static final int TEXID_GAME_MAX		= TEXID_GAME_END;

	public static final int TEXID_MAX			= TEXID_GAME_MAX + 1;

	public static CpGraphics getGraphics() {
		return offGrp;
	}

	public static CpGraphics getMenuGraphics() {
		return offGrpBottom;
	}

	public static CpImage getOffScreen() {
		return m_off_img;
	}

	@Override
	public void onInit() {
		// m_app_end starts out true and exe's loop exits at once while it is, so it must be
		// cleared before the thread starts.
		m_app_end = false;

		if( m_main_thread == null ) {
			m_main_thread = new Thread( this );
			m_main_thread.start();
		}
	}
	void onAppDestroyed() {
		m_app_end = true;
	}

	@Override
		public void onDestroy() {
		super.onDestroy();

		// Main releases its game data first; then the offscreen images, the graphics and each
		// non-null sound player are disposed and their references cleared.
		main.releaseGame();
		if( m_off_img != null ) {
			m_off_img.dispose();
			m_off_img = null;
		}
		if(m_menu_img != null){
			m_menu_img.dispose();
			m_menu_img = null;
		}
		canvas = null;
		offGrp = null;
		offGrpBottom = null;
		if( AudioMan != null ) {
			for( int i = 0; i < AudioMan.length; i++ ) {
				if( AudioMan[i] != null ) {
					AudioMan[i].dispose();
					AudioMan[i] = null;
				}
			}
		}
		System.gc();
	}

	/**
	 * Disposes each non-null image and nulls its slot, leaving the array itself in place; a null
	 * array is ignored.
	 */
	private static void disposeImageArray( CpImage[] array ) {
		if( array != null ) {
			for( int i = 0; i < array.length; i++ ) {
				if( array[i] != null ) {
					array[i].dispose();
					array[i] = null;
				}
			}
		}
	}

	private boolean m_app_end = true;
	@Override
	public void run() {
		// construct runs only on the first start. Later threads reuse the images built then, since
		// only onDestroy clears m_off_img.
		if( m_off_img == null ) {
			construct();
		}
		exe();

		if( m_thread_listener != null ) {
			m_thread_listener.onEnd();
		}
		m_main_thread = null;
	}

	private void exe() {
		try {
			// A resume request makes the next processed frame call resumeNaviStat instead of proc,
			// and clears the offscreen before drawing.
			if(m_rsm_flg){
				m_rsm_flg = false;
				m_bResumeProc = m_bResumePaint = true;
			}

			while(!m_app_end) {
				if(doOneFrameProc()){

					// Input is copied before procGame, so both the update and the draw see the
					// same touch state.
					touchUpdate();
					if( Main.orientationMode != 0){
						// The menu backdrop is drawn at y = 100 - screen2_y and then mirrored at x
						// 80. With screen2_y 160, both copies start 60 pixels above the top.
						int sum = Main.screen2_y - 100;
						offGrpBottom.drawImage(LowImage, 0, -sum, true);
						offGrpBottom.setFlipMode(1);	// 左右反転して描画
						offGrpBottom.drawImage(LowImage, 80, -sum, true);
						offGrpBottom.setFlipMode(0);
					}
					procGame();
					paintGame();

					//背景画像が押されているカウントを更新
					if(push_flag > 0){
						// Counts frames since the last press while a touch is held; pointerPressed
						// resets it and pointerReleased stops it by zeroing push_flag.
						push_cnt ++;
					}

					if(!m_app_end) {

						canvas = lock();
						if(canvas != null) {

							int offset_x = (getWidth() - (int)(720 * touch_Scale)) / 2;
							int offset_y = touch_offsetY;

							// 画面の向きに合わせた背景画像を用意
							if(Main.orientationMode == 0){
								if(bgChip_Num == 0){
									// 背景画像は生成済み
								}
								else{
									bgChip = CpImage.createImage(R.drawable.zzzz_wallpaper);
									bgChip_Num = 0;
								}
							}
							else{
								if(bgChip_Num == 1){
									// 背景画像は生成済み
								}
								else{
									bgChip = CpImage.createImage(R.drawable.zzzz_r_wallpaper);
									bgChip_Num = 1;
								}
							}
							// Tiles sit 240 pixels apart in the chip_w_cnt by chip_h_cnt grid from
							// construct, so the whole device area is covered before the game image
							// goes on top.
							for(int i=0; i < chip_h_cnt; i++){
								for(int j=0; j < chip_w_cnt; j++){

									canvas.drawImage(bgChip, j * 240, i * 240, false);
								}
							}

							// Limits drawing to the centred region: the canvas width minus both
							// margins, and 480 scaled pixels high.
							canvas.setClip( offset_x, offset_y, getWidth() - offset_x * 2, (int)(480 * touch_Scale));
							if(Main.orientationMode == 0){
								if(getWidth() == 720){
									canvas.drawImage(m_off_img, 0, 0, false);
								}
								else{
									// Copies the 720x480 source region, scaled to 720*touch_Scale
									// by 480*touch_Scale, at the centred offsets.
									canvas.drawImage(m_off_img, offset_x, offset_y, (int)(720 * touch_Scale), (int)(480 * touch_Scale), 0, 0, 720, 480, false);
								}
							}
							else if(Main.orientationMode == 1){
								// Rotated layout with rotation argument 270. The offscreen image
								// uses 0.67 of the touch scale, and the menu image is placed
								// screen2_y*3 scaled pixels to the right.
								canvas.drawScaleRotImage(m_off_img, offset_x, offset_y, 0.67f * touch_Scale, 270);
								canvas.drawScaleRotImage(m_menu_img, offset_x + (int)((Main.screen2_y * 3) * touch_Scale), offset_y, touch_Scale, 270);
							}
							else{
								// Here the offscreen image is drawn at full touch scale and moved
								// up by 120 scaled pixels.
								canvas.drawScaleRotImage(m_off_img, offset_x, offset_y + (int)(-120 * touch_Scale), touch_Scale, 270);
								canvas.drawScaleRotImage(m_menu_img, offset_x + (int)((Main.screen2_y * 3) * touch_Scale), offset_y, touch_Scale, 270);
							}

							canvas.recoverClip();

						}
						unlock();
					}
				}
			}
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}

	private ThreadListener m_thread_listener;
	/**
	 * run calls onEnd after exe returns, so the owner learns when the game thread has stopped.
	 */
	public interface ThreadListener {
		/**
		 * スレッドの終了時に呼ばれる
		 */
		public void onEnd();
	}
	public void setThreadListener( ThreadListener listener ) {
		m_thread_listener = listener;
	}

	public static boolean m_tmpPressFlg = false;
	public static int m_tmpPressX;
	public static int m_tmpPressY;

	public static boolean m_tmpReleaseFlg = false;
	public static int m_tmpReleaseX;
	public static int m_tmpReleaseY;

	public static boolean m_tmpMoveFlg = false;
	public static int m_tmpMoveX;
	public static int m_tmpMoveY;

	public static boolean m_tmpPushFlg = false;
	public static int push_flag;

	public static int start_push_x, start_push_y;
	public static int push_cnt;

	public static boolean m_tmpTouchFlg;
	public static int m_selectFlg = 0;

	@Override
		protected synchronized void pointerPressed(int x, int y) {

		m_tmpPressFlg = true;				//画面が押されている間は常にON！

		m_tmpMoveFlg = true;

		// m_tmpPushFlg is true only for a press that starts a new touch; a press arriving while a
		// touch is already held sets it false.
		if(m_tmpTouchFlg){
			m_tmpPushFlg = false;
		}
		else{
			m_tmpPushFlg = true;
		}

		m_tmpTouchFlg = true;
		m_tmpReleaseFlg = false;

		if(m_selectFlg > 0){
			m_selectFlg = 0;
		}

		// Stored coordinates are shifted by the offsets but stay in device pixels.
		m_tmpPressX = x - touch_offset;
		m_tmpPressY = y - touch_offsetY;

		m_tmpMoveX = m_tmpPressX;
		m_tmpMoveY = m_tmpPressY;

		start_push_x = m_tmpPressX;
		start_push_y = m_tmpPressY;
		push_cnt = 0;

		// Counts presses since the last release; exe advances push_cnt while this is above zero.
		push_flag ++;
	}

	@Override
		protected synchronized void pointerReleased(int x, int y)  {

		m_tmpReleaseFlg = true;
		m_tmpPressFlg = false;
		m_tmpMoveFlg = false;

		m_tmpTouchFlg = false;

		if(m_selectFlg == 1){
			m_selectFlg = 2;
		}

		m_tmpReleaseX = x - touch_offset;
		m_tmpReleaseY = y - touch_offsetY;

		// Press coordinates become -1, so a released touch reads as having no press position.
		m_tmpPressX = -1;
		m_tmpPressY = -1;

		// With releaseCount at 0, touchUpdate delivers the release for exactly one frame and then
		// clears m_tmpReleaseFlg.
		releaseCount = 0;

		//背景画像処理カウント初期化
		push_flag = 0;
	}
	@Override
		protected synchronized void pointerDragged(int x, int y) {

		m_tmpPressFlg = true;
		m_tmpMoveFlg = true;


		m_tmpReleaseFlg = false;

		m_tmpMoveX = x - touch_offset;
		m_tmpMoveY = y - touch_offsetY;

		// A drag sets the press and release coordinates to -1, so only the move position is valid
		// while dragging.
		m_tmpPressX = -1;
		m_tmpPressY = -1;
		m_tmpReleaseX	= -1;
		m_tmpReleaseY	= -1;
	}

	/**
	 * Synchronized on the same instance as the pointer handlers, so the copy never sees a
	 * half-written event.
	 */
	private synchronized void touchUpdate() {
		m_pressFlg		= m_tmpPressFlg;
		m_pressX		= m_tmpPressX;
		m_pressY		= m_tmpPressY;

		m_releaseFlg	= m_tmpReleaseFlg;
		m_releaseX		= m_tmpReleaseX;
		m_releaseY		= m_tmpReleaseY;

		// A positive releaseCount keeps the release visible for that many frames: 3 shows it on
		// three frames and clears it when the count reaches 0.
		if(releaseCount > 0){
			releaseCount --;
			if(releaseCount == 0){
				m_tmpReleaseFlg = false;
			}
		}
		else{
			m_tmpReleaseFlg = false;
		}

		m_moveFlg		= m_tmpMoveFlg;
		m_moveX			= m_tmpMoveX;
		m_moveY			= m_tmpMoveY;

		m_touchFlg		= m_tmpTouchFlg;
	}

	/**
	 * Resets both the per-frame and the buffered touch state, but not the push counters or the
	 * selection state.
	 */
	public static void touchClear(){
		m_pressX = 0;
		m_pressY = 0;
		m_releaseX = 0;
		m_releaseY = 0;
		m_moveX = 0;
		m_moveY = 0;
		m_touchFlg = false;
		m_pressFlg = false;
		m_moveFlg = false;
		m_releaseFlg = false;
		m_tmpTouchFlg = false;
		m_tmpPressFlg = false;
		m_tmpMoveFlg = false;
		m_tmpReleaseFlg = false;

	}

	public static int m_keyPush;
	public static int m_keyEdge;


	@Override
		protected void keyPressed(int keyCode) {
		// Back ends the app only when no touch is active.
		if(keyCode == KeyEvent.KEYCODE_BACK){			//keycodeでBACKの判定
			if( !m_touchFlg ) {
				m_terminate_app = true;
				CpApplication.terminate();
			}
		}
	}

	@Override
		protected void keyReleased(int keyCode) {

	}

	public static CpSoundPlayer[] AudioMan = new CpSoundPlayer[256];

	/**
	 * フレーム更新のタイミングかどうかを判定
	 * @return 処理を行うフレームならtrue
	 */
	private boolean doOneFrameProc() {

		// A frame runs once at least 1000/fps ms have passed, using integer division: fps is the
		// debug menu's DEBUG_FPS, or Common.frameRate while that is 0. A value of 30 gives 33 ms.
		long currentTime = System.currentTimeMillis();
		long time = ( currentTime - lastGameProcTime );

		if( time < 1000 / (DEBUG_FPS > 0 ? DEBUG_FPS : Common.frameRate) ) {
			// If the clock has gone backwards, the baseline is reset so that frames resume once
			// the interval has passed again.
			if (currentTime < lastGameProcTime)
				lastGameProcTime = System.currentTimeMillis();

			return false;
		}

		if(LockTime > 0){
			LockTime--;
		}

		// The baseline moves to this frame's start time, so a late frame does not make the next
		// one come sooner.
		lastGameProcTime = currentTime;
		frameTime++;

		return true;
	}

	int m_iOffsetX;
	int m_iOffsetY;
	/**
	 * 再開時にオフスクリーンを再描画するのに使用
	 */
	boolean m_bResumePaint;
	/**
	 * 再開時に処理を一回だけ停止するのに使用
	 */
	boolean m_bResumeProc;

	/*-----------------------------------------------------------

				ゲーム用処理メソッド

		-----------------------------------------------------------*/
	/**
	 * ゲーム処理
	 */
	void procGame() {

		// The resume step replaces one whole update: that frame neither calls proc nor advances
		// m_iFrameCount.
		if( m_bResumeProc ) {
			m_bResumeProc = false;
			main.resumeNaviStat();
		}
		else {

			main.proc();
			m_iFrameCount++;
		}
	}


	int m_iRandSeed;
	private CpGraphics canvas;

	/**
	 * ゲーム描画処理
	 */
	void paintGame() {
		// After a resume the offscreen is cleared before Main draws into it, and the soft labels
		// are flagged for redraw.
		if( m_bResumePaint ) {
			m_bResumePaint = false;
			clearScreen( offGrp, GAME_BG_COLOR);
			m_bRedrawSoftlabel = true;
		}
		main.draw( GCanvas.offGrp, main.getScreenPhase());

	}
	boolean m_bRedrawSoftlabel;
	/**
	 * 背景消去
	 * @param g Graphics
	 * @param color 塗りつぶし色
	 */
	void clearScreen( CpGraphics g, int color) {
		// Fills the canvas size rather than the 720-pixel offscreen size, then leaves the colour
		// set to GAME_SOFTLABEL_COLOR for later drawing.
		g.setColor( color);
		g.fillRect( 0, 0, getWidth(), getHeight(), true);
		g.setColor( GAME_SOFTLABEL_COLOR);
	}


	/**
	 * 音停止処理
	 */
	static void suspendSnd() {
		Common.suspendSnd();
	}

	/**
	 * 音再開処理
	 */
	static void resumeSnd() {
		Common.resumeSnd();
	}
}
