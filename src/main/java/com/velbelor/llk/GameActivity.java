/*
 * Hosts one game round by wiring the game view, HUD widgets, a pause menu popup and a result
 * popup, with all clicks routed through one onClick switch. The view reports through a message
 * handler. Pausing sets the view's inputLocked flag, and updatePopups then shows either the menu
 * or, once time ran out or the round was won, the result popup. The end of a round is scored once
 * through showGameOverPopup and onLevelFinished. MODE_ONE reads and updates the level's database
 * row, while MODE_THREE keeps its record score in SharedPreferences. Bomb and coin counts persist
 * in the "game_prop" preferences, but the three other prop counts restart when the screen is
 * created.
 */
package com.velbelor.llk;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velbelor.llk.db.DatabaseHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.b.g;
import com.wandoujia.ads.sdk.Ads;

import java.util.Random;

public class GameActivity extends BaseActivity implements View.OnClickListener {
	private Handler handler;
	Button pauseButton;
	PopupWindow menuPopup, gameOverPopup;
	/**
	 * Uptime in milliseconds of the last GameMessageHandler.load call; 0 means none yet, which
	 * lets the first pause trigger one.
	 */
	public long lastAdTime;
	private TextView timeText, scoreText, bestScoreText, resultTitleText,
			popupScoreText;
	private TextView levelText;
	private Button nextLevelButton;
	private ProgressBar progressBar;
	private ProgressBar powerBar;
	View resultView;
	PowerManager.WakeLock wakeLock;
	GameView gameView;
	PowerManager powerManager;
	private Button propOneButton, propTwoButton;
	private Button propThreeButton;
	Button propBombButton;
	String logTag = "GameActivity";

	/**
	 * Starting values only; loadProps replaces all five in onCreate.
	 */
	private int propOneCount = 3;
	private int propTwoCount = 3;
	private int propThreeCount = 3;
	private int bombCount = 3;
	private int coinCount = 100;

	/**
	 * Set once a round has been scored; restart and next level clear it so the following round can
	 * be scored.
	 */
	boolean gameEnded = false;

	int randomIndex = -1;

	/**
	 * Replaced in onCreate by g.b; updatePopups compares it with "on" to decide whether to call
	 * GameMessageHandler.load.
	 */
	String cpShowFlag = "1";

	@Override
	protected void onDestroy() {
		Log.d("cgj_test", "cgj_test gameactivity onDestroy=");

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Locking input pauses play, and updatePopups then shows the popup that fits the round's
		// state.
		gameView.inputLocked = true;
		Log.d(logTag, "cgj_test mGameView.game_is_over11 ");
		updatePopups();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The lock is not reference counted, so several resumes still need only the single release
		// in onStop.
		wakeLock.acquire();
		// The prop shop may have changed bombs and coins while this screen was paused.
		SharedPreferences sp = getSharedPreferences("game_prop", MODE_PRIVATE);
		bombCount = sp.getInt("game_prop_bomb_count", bombCount);
		coinCount = sp.getInt("game_prop_mycoin_count", coinCount);
		propBombButton.setText("" + bombCount);
	}

	@Override
	protected void onStart() {
		super.onStart();
		SharedPreferences mSettingPreferences = getSharedPreferences(
				"game_music_sp", MODE_PRIVATE);
		boolean effect_music = mSettingPreferences.getBoolean(
				"effect_music", true);
		// Read on every start so that a change made in the settings screen applies when returning
		// to the game.
		gameView.set_sound_effect(effect_music);

	}

	@Override
	protected void onStop() {
		super.onStop();
		wakeLock.release();

		Log.d("cgj_test", "cgj_test gameactivity onStop=");
	}

	@Override
	@SuppressWarnings("static-access")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(logTag, "cgj_test GameActivity onCreate");

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_main);
		timeText = findViewById(R.id.time_text);
		progressBar = findViewById(R.id.time_bar);
		powerBar = findViewById(R.id.power_bar);

		gameView = findViewById(R.id.game_view);
		// The view posts its events through this handler, which holds a reference to this
		// activity.
		handler = new GameMessageHandler(this);
		gameView.setHandler(handler);
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
				"My Tag");
		wakeLock.setReferenceCounted(false);

		LayoutInflater iInflater = getLayoutInflater();
		View menuView = iInflater.inflate(R.layout.popup_menu, null);
		menuPopup = new PopupWindow(menuView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		Button unpauseButton = menuView.findViewById(R.id.unpause_button);
		Button restartButton = menuView
				.findViewById(R.id.restart_button);
		Button settingButton = menuView
				.findViewById(R.id.setting_button);
		Button exitButton = menuView.findViewById(R.id.exit_button);
		Button adButton = menuView.findViewById(R.id.ad_button);

		levelText = findViewById(R.id.level_mytext);

		exitButton.setOnClickListener(this);
		scoreText = findViewById(R.id.score_text);
		bestScoreText = findViewById(R.id.best_score_text);

		// Result popup content; its buttons share this activity's onClick.
		resultView = iInflater.inflate(R.layout.popup_result, null);

		resultView.findViewById(R.id.exit_button).setOnClickListener(this);
		resultView.findViewById(R.id.next_level_button)
				.setOnClickListener(this);

		resultView.findViewById(R.id.restart_button).setOnClickListener(this);
		resultView.findViewById(R.id.ad_button).setOnClickListener(this);
		resultTitleText = resultView.findViewById(R.id.result_title);
		Button exitButton2 = resultView.findViewById(R.id.exit_button);

		nextLevelButton = resultView
				.findViewById(R.id.next_level_button);

		exitButton2.setOnClickListener(this);
		nextLevelButton.setOnClickListener(this);

		gameOverPopup = new PopupWindow(resultView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		popupScoreText = resultView.findViewById(R.id.score_result);
		propOneButton = findViewById(R.id.prop_one_button);
		propTwoButton = findViewById(R.id.prop_two_button);
		propThreeButton = findViewById(R.id.prop_three_button);
		propBombButton = findViewById(R.id.prop_four_button);

		// Must run after the prop buttons are found, because it sets their text.
		loadProps();

		// Record score for the HUD: MODE_ONE takes it from the level's database row, MODE_THREE
		// from preferences.
		if (gameView.gameMode == LevelSelectActivity.MODE_ONE) {
			// 历史最高分。
			loadRecordScoreFromDb();
		} else if (gameView.gameMode == LevelSelectActivity.MODE_THREE) {
			// 历史最高分。
			loadRecordScore();
		}

		propOneButton.setText("" + propOneCount);
		propTwoButton.setText("" + propTwoCount);
		propThreeButton.setText("" + propThreeCount);
		propBombButton.setText("" + bombCount);

		resultView.findViewById(R.id.exit_button).setOnClickListener(this);
		resultView.findViewById(R.id.next_level_button)
				.setOnClickListener(this);
		propOneButton.setOnClickListener(this);
		propTwoButton.setOnClickListener(this);
		propThreeButton.setOnClickListener(this);

		unpauseButton.setOnClickListener(this);
		restartButton.setOnClickListener(this);
		settingButton.setOnClickListener(this);
		exitButton2.setOnClickListener(this);
		adButton.setOnClickListener(this);

		lastAdTime = 0;

		menuPopup.setFocusable(false);

		propBombButton = findViewById(R.id.prop_four_button);
		propBombButton.setOnClickListener(this);

		pauseButton = findViewById(R.id.btn_pause);
		pauseButton.setOnClickListener(this);

		Random r = new Random();
		randomIndex = r.nextInt(3);

		/** WDJ AD **/
		cpShowFlag = g.b(this, "llk_wdj_cp_show");
		Log.d("cgj_test", "cgj_test llk_wdj_cp_show =" + cpShowFlag);

		initAds();
	}

	/**
	 * Scores a finished round and then opens the result details. Example in MODE_ONE: the stored
	 * row holds 2 stars and 900 points, and the round earns 3 stars and 1200 points. That counts
	 * as a new record, so the row gets 1200 and 3, the next row is unlocked, and the reward is 30
	 * coins. In MODE_THREE the record flag is set when the round's score reaches the record, and
	 * gameView.recordScore is saved to preferences.
	 */
	public void onLevelFinished(int score, int starNumber) {
		// starNumber is the star count earned this round, and it is capped at 3 only in
		// MODE_ONE.
		int stars = starNumber;// 每关总星数3
		int coinGain = 0;
		if (gameView.gameMode == LevelSelectActivity.MODE_ONE) {
			DatabaseHelper databaseHelper = new DatabaseHelper(this,
					LevelSelectActivity.DB_NAME);
			SQLiteDatabase db = databaseHelper.getReadableDatabase();
			Cursor cursor = db.rawQuery("select * from user_genju where id=?",
					new String[] { String.valueOf(gameView.level) });
			// Assumes a row exists for the current level id; values are read from the first row.
			cursor.moveToFirst();
			int score_old = cursor.getInt(cursor.getColumnIndex("score"));
			int star_old = cursor.getInt(cursor.getColumnIndex("star"));
			cursor.close();
			Log.d("cgj_test", "cgj_test  star_old=" + star_old);
			// Only more stars than stored make a new record; a higher score alone does not.
			if (starNumber > star_old) {
				gameView.isNewRecord = true;
			}

			// This round's stars, at most 3, go to the popup and the coins; the row keeps the
			// better of the stored and new stars. Stored 2 and new 1 stores 2.
			stars = Math.min(stars, 3);
			int star_best = Math.max(star_old, stars);

			int score_best = Math.max(score_old, score);

			// A pass this round unlocks the row with id level + 1 and writes the best score and
			// stars to the current row.
			if (stars >= 1) {
				// 说明过关了，需要更新相应关卡的数据
				ContentValues cvs_lock = new ContentValues();
				cvs_lock.put("lock", 0);
				String whereArgs1[] = { String.valueOf(gameView.level + 1) };
				db.update(LevelSelectActivity.TABLE_MODE_ONE, cvs_lock,
						"id=?", whereArgs1);
				ContentValues cvs_info = new ContentValues();
				cvs_info.put("score", score_best);
				cvs_info.put("star", star_best);

				String whereArgs[] = { String.valueOf(gameView.level) };
				db.update(LevelSelectActivity.TABLE_MODE_ONE, cvs_info,
						"id=?", whereArgs);

			}
			// A new record pays 10 coins per star, otherwise 2, so three stars give 30 or 6.
			if (gameView.isNewRecord) {
				coinGain = 10 * stars;
			} else {
				coinGain = 2 * stars;

			}
			db.close();
		} else if (gameView.gameMode == LevelSelectActivity.MODE_THREE) {
			if (gameView.recordScore <= gameView.score) {
				gameView.isNewRecord = true;
			}
			saveRecordScore();
			// Integer division gives one coin per 1000 points, capped at 60: 45000 points earn 45,
			// and 90000 earn 60.
			coinGain = Math.min(60,
					gameView.score / 1000);
		}
		// 游戏中获得金币
		Log.d("cgj_test", "cgj_test dianle gain_coin="
				+ coinGain);
		// Only the in-memory total changes here; showResultPopup persists it through
		// onPopupRefresh.
		coinCount += coinGain;
		// 游戏结束弹出 GameOver
		showResultPopup(stars, gameView.isNewRecord, coinGain);

	}

	/**
	 * Fills the result popup by labelling a record, hiding next level in MODE_THREE or when no
	 * star was earned, and lighting stars up to starNumber.
	 */
	public void showResultPopup(int starNumber, boolean isNewRecord,
			int awardCoins) {
		TextView mNew_record_text = resultView
				.findViewById(R.id.recrod_text);
		if (isNewRecord) {
			mNew_record_text.setText("新纪录!");
		} else {
			mNew_record_text.setText("");
		}
		nextLevelButton.setVisibility(View.VISIBLE);

		if (gameView.gameMode == LevelSelectActivity.MODE_THREE) {
			nextLevelButton.setVisibility(View.GONE);

		}

		if (starNumber < 1) {
			nextLevelButton.setVisibility(View.GONE);
		}

		for (int i = 1; i <= 3; i++) {
			ImageView star = resultView
					.findViewById(R.id.image_star1 + i - 1);
			if (i <= starNumber) {
				star.setBackgroundResource(R.drawable.rate_star_big_on_holo_dark);
			} else {
				star.setBackgroundResource(R.drawable.rate_star_big_off_holo_dark);
			}
		}
		// Persists the bomb and coin counts, including coins just awarded.
		onPopupRefresh();

	}

	/**
	 * Redraws the bars, texts and three prop counts from the view's state; the bomb count is not
	 * redrawn here.
	 */
	public void updateHud() {
		progressBar.setMax(gameView.maxTime);
		progressBar.setProgress(gameView.timeLeft);
		powerBar.setMax(gameView.comboLimit);
		powerBar.setProgress(gameView.comboCount);
		// The toast appears on every call made while the combo equals its limit.
		if (gameView.comboCount == gameView.comboLimit) {
			Toast timeToast = Toast.makeText(GameActivity.this,
					"进入POWER模式，得分大幅加成，连击速度太慢将自动退出POWE模式",
					Toast.LENGTH_SHORT);
			timeToast.setGravity(Gravity.CENTER, 0, 0);
			timeToast.show();
		}
		timeText.setText("" + gameView.timeLeft);
		scoreText.setText("当前得分：" + gameView.score);
		bestScoreText.setText("最高得分：" + gameView.recordScore);

		if (gameView.gameMode == LevelSelectActivity.MODE_THREE) {
			levelText.setText("无尽模式");
		} else {
			levelText.setText("关卡:" + gameView.level);
		}

		propOneButton.setText("" + propOneCount);
		propTwoButton.setText("" + propTwoCount);
		propThreeButton.setText("" + propThreeCount);

	}

	/**
	 * Stores the view's record score for MODE_THREE; loadRecordScore reads it back with 0 when the
	 * key is absent.
	 */
	public void saveRecordScore() {
		SharedPreferences sp = getSharedPreferences("game_record_score",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("record_score", gameView.recordScore);
		editor.commit();
	}

	public void loadRecordScore() {
		SharedPreferences sp = getSharedPreferences("game_record_score",
				MODE_PRIVATE);
		gameView.recordScore = sp.getInt("record_score", 0);
	}

	/**
	 * Reads the score column of the row whose id is the current level, and assumes that row
	 * exists.
	 */
	public void loadRecordScoreFromDb() {
		DatabaseHelper databaseHelper = new DatabaseHelper(this,
				LevelSelectActivity.DB_NAME);
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from user_genju where id=?",
				new String[] { String.valueOf(gameView.level) });
		cursor.moveToFirst();
		int recordScore = cursor.getInt(cursor.getColumnIndex("score"));
		cursor.close();
		gameView.recordScore = recordScore;
		db.close();
	}

	// 通用类，这个方法用于编写，点出道具或者出现弹出窗口时，需要修改的值
	public void onPopupRefresh() {
		// Only bombs and coins are written; loadProps and onResume read these same keys, so the
		// prop shop and this screen share them.
		SharedPreferences sp = getSharedPreferences("game_prop",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("game_prop_bomb_count", bombCount);
		editor.putInt("game_prop_mycoin_count", coinCount);
		editor.commit();
	}

	// 初始化道具个数，炸弹和金币个数从 SharedPreferences 读取
	public void loadProps() {
		SharedPreferences sp = getSharedPreferences("game_prop",
				MODE_PRIVATE);
		// These three counts restart at 2, 1 and 1 whenever the screen is created.
		propOneCount = 2;
		propTwoCount = 1;
		propThreeCount = 1;
		// The defaults of 3 bombs and 100 coins apply until onPopupRefresh first writes the keys.
		bombCount = sp
				.getInt("game_prop_bomb_count", 3);
		coinCount = sp
				.getInt("game_prop_mycoin_count", 100);

		propOneButton.setText("" + propOneCount);
		propTwoButton.setText("" + propTwoCount);
		propThreeButton.setText("" + propThreeCount);
	}

	/**
	 * Spends item 1 on the view when any remain, otherwise opens the prop shop; usePropTwo and
	 * usePropThree follow the same pattern with items 2 and 3.
	 */
	public void usePropOne() {

		if (propOneCount > 0) {
			gameView.useItem(1);
			propOneCount--;
			propOneButton.setText("" + propOneCount);
			// Saves bombs and coins; the decremented count itself is not stored.
			onPopupRefresh();
		} else {
			openPropShop();
		}

	}

	public void usePropThree() {
		if (propThreeCount > 0) {
			gameView.useItem(3);
			propThreeCount--;
			propThreeButton.setText("" + propThreeCount);
			onPopupRefresh();
		} else {
			openPropShop();
		}
	}

	/**
	 * Starts the prop shop with is_back_flag set to true; coming back runs onResume, which reloads
	 * bombs and coins.
	 */
	public void openPropShop() {
		Intent intent = new Intent();
		intent.setClass(GameActivity.this, PropActivity.class);
		intent.putExtra("is_back_flag", true);
		startActivity(intent);

	}

	/**
	 * Shows the app wall and logs an event through MobclickAgent; the bomb button leads here.
	 */
	public void openAppWall() {
		Ads.showAppWall(this, appWallTagId);
		MobclickAgent.onEvent(this, "llk_tj_wdj");
	}

	public void usePropTwo() {
		if (propTwoCount > 0) {
			gameView.useItem(2);
			propTwoCount--;
			propTwoButton.setText("" + propTwoCount);
			onPopupRefresh();
		} else {
			openPropShop();
		}
	}

	/**
	 * Shows the result popup while input is locked and works out stars as (score − totalCells ×
	 * 50) / levelLimit, truncated toward zero. MODE_ONE then forces at least one star for a win
	 * and zero otherwise. The round is scored only the first time this runs.
	 */
	public void showGameOverPopup() {
		if (gameView.inputLocked) {
			popupScoreText.setText("得分：" + gameView.score);
			gameOverPopup
					.showAtLocation(gameView, Gravity.CENTER, 0, 0);
			// levelLimit is min(1500, level × 30) + 250. At level 10 with 100 cells and 8000
			// points, this gives (8000 − 5000) / 550 = 5.45, which truncates to 5 stars;
			// onLevelFinished later caps that at 3 in MODE_ONE.
			float levelLimit = Math.min(1500, gameView.level * 30);
			levelLimit += 250;
			int starNumber = (int) ((gameView.score - gameView.totalCells * 50) / levelLimit);
			if (gameView.gameMode == LevelSelectActivity.MODE_ONE) {
				// In MODE_ONE the formula result is overridden: a won round earns at least one
				// star, otherwise zero.
				if (gameView.gameWon) {
					starNumber = Math.max(1, starNumber);
				} else {
					starNumber = 0;
				}
			}

			if (starNumber >= 1) {
				resultTitleText.setText("恭喜过关!!!");
			} else {
				resultTitleText.setText("游戏结束!!!");
			}
			// Each round is scored once.
			if (!gameEnded) {
				gameEnded = true;
				onLevelFinished(gameView.score, starNumber);
			}
		} else {
			// With input unlocked, this only dismisses the popup.
			if (gameOverPopup.isShowing()) {
				gameOverPopup.dismiss();
			}
		}
	}

	/**
	 * Chooses popups from the lock state: when locked, it may load an ad and then shows the result
	 * or the menu; when unlocked, it dismisses both.
	 */
	public void updatePopups() {
		if (gameView.inputLocked) {
			// At most one load per 35 seconds of uptime: after a load at 50000 ms, a pause at
			// 80000 skips it, and one at 90000 loads again.
			if (SystemClock.uptimeMillis() - lastAdTime > 35000
					|| lastAdTime == 0) {
				lastAdTime = SystemClock.uptimeMillis();
				// 每隔35秒刷新一次
				if ("on".equals(cpShowFlag)
						|| "".equals(cpShowFlag)) {

					Log.d("cgj_test", "cgj_test load cp");

					GameMessageHandler.load();
					MobclickAgent.onEvent(GameActivity.this, "llk_cp_wdj");

				}

			}
			// Only one popup shows at a time. An ended round (timeUp or gameWon) gets the result
			// popup, otherwise the pause menu appears.
			if (!menuPopup.isShowing()) {
				if (gameView.timeUp || gameView.gameWon) {
					showGameOverPopup();
				} else {
					showMenuPopup();
				}

			}
		} else {
			if (menuPopup.isShowing()) {
				menuPopup.dismiss();
			}
			if (gameOverPopup.isShowing()) {
				gameOverPopup.dismiss();
			}

		}

	}

	/**
	 * Shows the menu while input is locked and hides it otherwise; calling it repeatedly never
	 * opens a second copy.
	 */
	public void showMenuPopup() {
		if (gameView.inputLocked) {
			if (!menuPopup.isShowing()) {
				menuPopup.showAtLocation(gameView, Gravity.CENTER,
						0, 0);
			}
		} else {
			if (menuPopup.isShowing()) {
				menuPopup.dismiss();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back runs the pause steps, locking input and showing a popup, instead of finishing the
		// activity.
		onPause();

	}

	/**
	 * Dispatches every button in the screen and both popups by view id.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pause:
		case R.id.unpause_button:
			// The pause button and the menu's resume button share this toggle.
			if (gameView.inputLocked) {
				gameView.inputLocked = false;
			} else {
				gameView.inputLocked = true;
			}
			updatePopups();
			break;
		case R.id.restart_button:
			gameView.inputLocked = false;
			// needsReset makes the view rebuild the round; the score is zeroed and the record
			// reloaded for the mode.
			gameView.needsReset = true;
			gameEnded = false;
			gameView.score = 0;
			if (gameView.gameMode == LevelSelectActivity.MODE_ONE) {
				loadRecordScoreFromDb();
			} else if (gameView.gameMode == LevelSelectActivity.MODE_THREE) {
				// 历史最高分。
				loadRecordScore();
			}
			updatePopups();
			break;
		case R.id.next_level_button:
			gameView.level++;
			// Wraps at LEVEL_COUNT; if it were 30, level 29 would become 30 % 30 = 0.
			gameView.level = gameView.level % DatabaseHelper.LEVEL_COUNT;
			gameView.inputLocked = false;
			gameView.needsReset = true;
			gameEnded = false;
			updatePopups();
			break;

		case R.id.exit_button:
			finish();
			break;
		case R.id.ad_button:
			Ads.showAppWall(this, appWallTagId);
			MobclickAgent.onEvent(this, "llk_tj_wdj");

			break;
		case R.id.setting_button:
			Intent intent = new Intent();
			intent.setClass(GameActivity.this, SettingActivity.class);
			startActivity(intent);

			break;

		case R.id.prop_one_button:

			usePropOne();

			break;
		case R.id.prop_two_button:

			usePropTwo();

			break;

		case R.id.prop_three_button:

			usePropThree();
			break;
		// The bomb button opens the app wall rather than using a bomb.
		case R.id.prop_four_button:
			openAppWall();
			break;
		}

	}

}
