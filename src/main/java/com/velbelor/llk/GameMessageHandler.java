/*
 * Turns the game loop's two message codes into calls on GameActivity's updateHud and updatePopups,
 * and wraps loading of the interstitial ad.
 */
package com.velbelor.llk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.wandoujia.ads.sdk.Ads;

/**
 * Carries the game loop's messages to the GameActivity on the main thread.
 */
public class GameMessageHandler extends Handler {
	// 刷新时间、能量、得分和关卡
	public static final int UPDATE_HUD = 1;

	// 显示暂停菜单或结果弹窗
	public static final int UPDATE_POPUPS = 2;

	private GameActivity activity;

	public GameMessageHandler(GameActivity activity) {
		// The main looper makes handleMessage run on the UI thread whatever thread sends the
		// message, so view updates stay on that thread.
		super(Looper.getMainLooper());
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case UPDATE_HUD:
			activity.updateHud();
			break;
		case UPDATE_POPUPS:
			activity.updatePopups();
			break;
		}
	}

	// 加载插屏广告
	public static void load() {
		Ads.loadInterstitial();
	}
}
