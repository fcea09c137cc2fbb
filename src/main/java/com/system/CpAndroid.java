package com.system;

import android.app.Activity;

/**
 * The engine's link to the host: the current activity and whether it is in the foreground.
 */
public class CpAndroid {
	public static Activity m_activity;
	public static boolean m_is_app_active;
}
