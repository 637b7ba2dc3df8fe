/*
 * Stand-in for the online-settings service, which is not rebuilt here: b() answers an online
 * setting, which is "" as none is fetched.
 */
package com.umeng.b;

import android.content.Context;
import android.util.Log;

public class g {
	static final String TAG = "OnlineSettings";

	public static String b(Context context, String key) {
		Log.d(TAG, "online setting " + key + " = \"\"");
		return "";
	}
}
