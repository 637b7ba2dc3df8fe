/*
 * Holds the app wall's ad slot tag for the game screens and starts the ad SDK for the current
 * activity.
 */
package com.velbelor.llk;

import android.app.Activity;

import com.wandoujia.ads.sdk.Ads;

/**
 * Base of the game screens that show ads: the app wall's tag and the ad SDK's set-up.
 */
public class BaseActivity extends Activity {
	// 应用墙的广告位
	protected String appWallTagId = "llk_app_wall";

	// 初始化广告
	public void initAds() {
		Ads.init(this);
	}
}
