/*
 * Holds game-wide settings and shared services, and pauses and resumes the game's sounds as a
 * pair.
 */
package jp.co.melvinor.android.gs123hdjpgoogleplay;

import android.os.Vibrator;

import com.system.CpSoundPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Settings and shared services of the game.
 */
public class Common {
	/** フレームレート(1秒あたりのフレーム数) */
	public static int frameRate = 30;
	/** 0: 画面に合わせて拡大, 1: 等倍で中央 */
	public static int DISPLAY_SCALE_FIXED = 0;
	/** デバッグメニュー(出荷時はfalse) */
	public static boolean DEBUG_MODE = false;
	/** バイブレーション(Mainが取得し、AppMain.onResumeで止める) */
	public static Vibrator VibSystem;
	/** 引き継ぎサーバのURL */
	public static String TRANSFER_URL = "https://localhost:8443/transfer";

	/**
	 * Players paused by suspendSnd and waiting for resumeSnd; only players that are playing are
	 * added, so a second suspendSnd before a resume adds none again.
	 */
	private static final List<CpSoundPlayer> suspended = new ArrayList<CpSoundPlayer>();

	/**
	 * 再生中の音をすべて一時停止する
	 */
	public static void suspendSnd() {
		// The AudioMan array is copied into a fresh list so AudioManLoop can be appended; null
		// slots are skipped below.
		List<CpSoundPlayer> players = new ArrayList<CpSoundPlayer>(Arrays.asList(GCanvas.AudioMan));
		players.add(GCanvas.AudioManLoop);
		for (CpSoundPlayer p : players) {
			if (p != null && p.isPlaying()) {
				p.pause();
				suspended.add(p);
			}
		}
	}

	/**
	 * suspendSndで止めた音を再開する
	 */
	public static void resumeSnd() {
		for (CpSoundPlayer p : suspended) {
			p.resume();
		}
		// Cleared so a later resumeSnd does not resume the same players again.
		suspended.clear();
	}
}
