/*
 * Stand-in for the ad service's SDK, which is not rebuilt here: it sets up, loads the
 * interstitial ad and shows the app wall as a short toast, logging each call.
 */
package com.wandoujia.ads.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class Ads {
	static final String TAG = "Ads";

	private static Context context;

	public static void init(Context context) {
		Ads.context = context.getApplicationContext();
		Log.d(TAG, "init");
	}

	public static void loadInterstitial() {
		Log.d(TAG, "loadInterstitial context=" + context);
	}

	public static void showAppWall(Activity activity, String tagId) {
		Log.d(TAG, "showAppWall " + tagId);
		// Shows only a toast here, where the real SDK opens its app wall.
		Toast.makeText(activity, "App wall: " + tagId, Toast.LENGTH_SHORT).show();
	}
}
