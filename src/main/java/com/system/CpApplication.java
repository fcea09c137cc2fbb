package com.system;

// アプリケーション制御
public class CpApplication {
	/**
	 * Ends the app through its activity; the activity's onPause then stops the game loop.
	 */
	public static void terminate() {
		CpAndroid.m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CpAndroid.m_activity.finish();
			}
		});
	}
}
