/*
 * Stand-in for the analytics and online-settings service, which is not rebuilt here: a() logs an
 * event, b() answers an online setting, which is "" as none is fetched.
 */
package com.umeng.b;

import android.content.Context;
import android.util.Log;

public class g {
	static final String TAG = "Analytics";

	public static void a(Context context, String event) {
		Log.d(TAG, "event " + event);
	}

	public static String b(Context context, String key) {
		Log.d(TAG, "online setting " + key + " = \"\"");
		return "";
	}
}
