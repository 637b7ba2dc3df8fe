/*
 * Drives GameActivity end to end. Each test builds the activity with the mode and level extras,
 * starts the game loop by hand through the view's surface callback, moves the emulated clock and
 * pumps the main looper until the loop's messages reach the screen. Results are checked in views,
 * popups, the level table and the preferences files. The loop field ties a test to the thread it
 * started, so the after-method can end it.
 */
package com.velbelor.llk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velbelor.llk.db.DatabaseHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	private GameActivity game;

	private ActivityController<GameActivity> controller;

	private GameLoopThread loop;

	/**
	 * Runs after each test and is also called inside one. It ends the loop through the view's
	 * surface callback and waits at most 5 s, so a stuck thread cannot stall the run.
	 */
	@After
	public void stopLoop() throws Exception {
		if (loop != null) {
			game.gameView.surfaceDestroyed(game.gameView.getHolder());
			loop.join(5000);
		}
	}

	@Test
	public void theClockCountsDownAndTheHudShowsIt() throws Exception {
		startGame(LevelSelectActivity.MODE_ONE, 0);
		startLoop();
		// One second of uptime makes the next pass take 120 down to 119 and send the HUD message,
		// which waitFor lets the main thread handle.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		waitFor(() -> "119".equals(text(R.id.time_text)));

		assertEquals("关卡:0", text(R.id.level_mytext));
		assertEquals("当前得分：0", text(R.id.score_text));
		assertEquals("最高得分：0", text(R.id.best_score_text));
		ProgressBar time = game.findViewById(R.id.time_bar);
		assertEquals(119, time.getProgress());
		// A max of 120 matches level 0's starting time, since one second left 119.
		assertEquals(120, time.getMax());
		ProgressBar power = game.findViewById(R.id.power_bar);
		assertEquals(game.gameView.comboLimit, power.getMax());

		// A paused round keeps its time.
		game.findViewById(R.id.btn_pause).performClick();
		// With input locked the loop skips the clock, so 5 more seconds change nothing; the 200 ms
		// sleep gives the loop several passes in which to show it.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		Thread.sleep(200);
		assertEquals(119, game.gameView.timeLeft);
	}

	@Test
	public void aClearedLevelPassesWithStarsTheNextLevelAndCoins() throws Exception {
		startGame(LevelSelectActivity.MODE_ONE, 0);
		// The board is cleared before the loop starts, so its first pass already sees no cells
		// left and ends the round as won.
		clearBoard();
		startLoop();
		waitFor(() -> game.gameOverPopup.isShowing());
		assertTrue(game.gameView.gameWon);

		assertTrue(game.gameOverPopup.isShowing());
		assertEquals("恭喜过关!!!", resultText(R.id.result_title));
		assertEquals("得分：" + game.gameView.score, resultText(R.id.score_result));
		int stars = column(0, "star");
		assertTrue(stars >= 1 && stars <= 3);
		assertEquals(game.gameView.score, column(0, "score"));
		assertEquals(0, column(1, "lock"));
		assertEquals(R.drawable.rate_star_big_on_holo_dark, starDrawable(R.id.image_star1));
		SharedPreferences props = game.getSharedPreferences("game_prop", Context.MODE_PRIVATE);
		// Coins start at 100 by default and a pass adds 10 per star, so two stars give 120.
		assertEquals(100 + 10 * stars, props.getInt("game_prop_mycoin_count", 0));

		// The result popup: ad, next level, restart, exit.
		game.resultView.findViewById(R.id.ad_button).performClick();
		assertEquals("App wall: llk_app_wall", ShadowToast.getTextOfLatestToast());
		game.resultView.findViewById(R.id.next_level_button).performClick();
		assertEquals(1, game.gameView.level);
		assertFalse(game.gameOverPopup.isShowing());
		// The next level is dealt on the loop thread, so the test waits for its 7 by 7 grid.
		waitFor(() -> game.gameView.grid.length == 7);
		assertEquals(30, game.gameView.totalCells);
		assertFalse(game.gameView.gameWon);
		game.gameView.score = 700;
		game.resultView.findViewById(R.id.restart_button).performClick();
		assertEquals(0, game.gameView.score);
		// The restart zeroes the score at once, while the new board is dealt on the loop's next
		// pass.
		waitFor(() -> !game.gameView.needsReset);
		game.resultView.findViewById(R.id.exit_button).performClick();
		assertTrue(game.isFinishing());
	}

	@Test
	public void timeRunningOutEndsTheRoundAsGameOver() throws Exception {
		startGame(LevelSelectActivity.MODE_ONE, 0);
		// With one second left, a single one-second step brings timeLeft to 0 and ends the round
		// as timed out.
		game.gameView.timeLeft = 1;
		startLoop();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		waitFor(() -> game.gameOverPopup.isShowing());
		assertTrue(game.gameView.timeUp);
		assertTrue(game.gameView.inputLocked);
		assertEquals("游戏结束!!!", resultText(R.id.result_title));
		assertEquals(View.GONE, game.resultView.findViewById(R.id.next_level_button).getVisibility());
		assertEquals(R.drawable.rate_star_big_off_holo_dark, starDrawable(R.id.image_star1));
		assertEquals(0, column(0, "star"));
		assertEquals(1, column(1, "lock"));
	}

	@Test
	public void aFailedReplayKeepsItsStarsAndEarnsNothingAndAPassIsScoredOnce() throws Exception {
		startGame(LevelSelectActivity.MODE_ONE, 0);
		// Level 0 is marked as passed with two stars before the round, so the loss must not lower
		// them.
		ContentValues passed = new ContentValues();
		passed.put("star", 2);
		new DatabaseHelper(game, LevelSelectActivity.DB_NAME).getWritableDatabase()
				.update(LevelSelectActivity.TABLE_MODE_ONE, passed, "id=0", null);
		game.gameView.timeLeft = 1;
		startLoop();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		waitFor(() -> game.gameOverPopup.isShowing());
		assertEquals(View.GONE, game.resultView.findViewById(R.id.next_level_button).getVisibility());
		assertEquals(R.drawable.rate_star_big_off_holo_dark, starDrawable(R.id.image_star1));
		assertEquals(2, column(0, "star"));
		SharedPreferences props = game.getSharedPreferences("game_prop", Context.MODE_PRIVATE);
		// A loss earns no coins: the count stays at the default 100.
		assertEquals(100, props.getInt("game_prop_mycoin_count", 0));

		game.resultView.findViewById(R.id.restart_button).performClick();
		waitFor(() -> !game.gameView.needsReset);
		// The loop is stopped first so that clearBoard does not race the thread over the board.
		stopLoop();
		clearBoard();
		startLoop();
		waitFor(() -> game.gameOverPopup.isShowing());
		assertEquals(View.VISIBLE, game.resultView.findViewById(R.id.next_level_button).getVisibility());
		int coins = props.getInt("game_prop_mycoin_count", 0);
		assertTrue(coins > 100);
		game.onBackPressed();
		// Back, then a pause and resume while the result shows, must neither hide it nor pay the
		// coins again.
		controller.pause().resume();
		assertTrue(game.gameOverPopup.isShowing());
		assertEquals(coins, props.getInt("game_prop_mycoin_count", 0));
	}

	@Test
	public void endlessModeDealsANewBoardAndKeepsItsBestScore() throws Exception {
		startGame(LevelSelectActivity.MODE_THREE, 0);
		clearBoard();
		// Clearing earns points, so the score carried into the next board is above zero.
		int score = game.gameView.score;
		assertTrue(score > 0);
		startLoop();
		// Endless mode deals a fresh 16-tile board instead of ending, and keeps both score and
		// time.
		waitFor(() -> GameViewTest.tiles(game.gameView.grid) == 16);
		assertEquals(16, game.gameView.remainingCells);
		assertFalse(game.gameView.inputLocked);
		assertEquals(score, game.gameView.score);

		game.gameView.timeLeft = 1;
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		waitFor(() -> game.gameOverPopup.isShowing());
		assertTrue(game.gameView.timeUp);
		assertEquals("无尽模式", text(R.id.level_mytext));
		SharedPreferences record = game.getSharedPreferences("game_record_score", Context.MODE_PRIVATE);
		// The timed-out endless round saves its score as the record.
		assertEquals(score, record.getInt("record_score", 0));
	}

	@Test
	public void pauseAndBackShowTheMenuAndLoadTheAdAtMostEvery35Seconds() {
		startGame(LevelSelectActivity.MODE_ONE, 0);
		game.findViewById(R.id.btn_pause).performClick();
		assertTrue(game.gameView.inputLocked);
		assertTrue(game.menuPopup.isShowing());
		assertEquals(1, interstitialLoads());
		View menu = game.menuPopup.getContentView();
		menu.findViewById(R.id.unpause_button).performClick();
		assertFalse(game.gameView.inputLocked);
		assertFalse(game.menuPopup.isShowing());

		ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
		// 10 s after the first load the menu opens without a load; 40 s after it, a second load
		// comes.
		game.onBackPressed();
		assertTrue(game.menuPopup.isShowing());
		assertEquals(1, interstitialLoads());
		menu.findViewById(R.id.unpause_button).performClick();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
		game.findViewById(R.id.btn_pause).performClick();
		assertEquals(2, interstitialLoads());

		menu.findViewById(R.id.ad_button).performClick();
		assertEquals("App wall: llk_app_wall", ShadowToast.getTextOfLatestToast());
		menu.findViewById(R.id.setting_button).performClick();
		assertEquals(SettingActivity.class.getName(),
				shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		game.gameView.score = 300;
		// Restart from the menu zeroes the score, unlocks input and closes the menu, and leaves
		// the new deal to the loop through needsReset.
		menu.findViewById(R.id.restart_button).performClick();
		assertTrue(game.gameView.needsReset);
		assertFalse(game.gameView.inputLocked);
		assertEquals(0, game.gameView.score);
		assertFalse(game.menuPopup.isShowing());
		menu.findViewById(R.id.exit_button).performClick();
		assertTrue(game.isFinishing());
	}

	@Test
	public void propsRemoveAPairAddTimeReshuffleAndOpenTheShopAtZero() {
		startGame(LevelSelectActivity.MODE_ONE, 0);
		GameView board = game.gameView;
		game.findViewById(R.id.prop_one_button).performClick();
		// Prop one removes one pair: 16 tiles become 14, and its label shows one use left.
		assertEquals(14, board.remainingCells);
		assertTrue(board.score > 0);
		assertEquals("1", text(R.id.prop_one_button));

		board.timeLeft = 100;
		game.findViewById(R.id.prop_two_button).performClick();
		// Prop two adds 15 seconds, so 100 becomes 115, and uses its last charge.
		assertEquals(115, board.timeLeft);
		assertEquals("0", text(R.id.prop_two_button));

		String before = Arrays.deepToString(board.grid);
		game.findViewById(R.id.prop_three_button).performClick();
		assertNotEquals(before, Arrays.deepToString(board.grid));
		// The reshuffle changes the layout and leaves at least one pair that can be joined.
		assertFalse(board.needsShuffle());

		game.findViewById(R.id.prop_two_button).performClick();
		// With no charge left, prop two adds no time and opens the shop instead.
		assertEquals(115, board.timeLeft);
		assertEquals(PropActivity.class.getName(),
				shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		// A bomb bought in the shop stays bought when the game comes back.
		controller.pause();
		Robolectric.buildActivity(PropActivity.class).setup().get()
				.findViewById(R.id.buy_bomb_button).performClick();
		controller.resume();
		game.findViewById(R.id.prop_one_button).performClick();
		SharedPreferences props = game.getSharedPreferences("game_prop", Context.MODE_PRIVATE);
		assertEquals(80, props.getInt("game_prop_mycoin_count", 0));
		assertEquals(4, props.getInt("game_prop_bomb_count", 0));
		assertEquals("4", text(R.id.prop_four_button));

		game.findViewById(R.id.prop_four_button).performClick();
		// Prop four leads to the app wall, which under test shows as a toast carrying its tag.
		assertEquals("App wall: llk_app_wall", ShadowToast.getTextOfLatestToast());
	}

	private void startGame(int mode, int level) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
				.putExtra("game_mode", mode).putExtra("game_round", level);
		// setup runs create, start, resume and visible, but no surface callback fires, so no loop
		// runs until startLoop.
		controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
		game = controller.get();
	}

	// The host's part: Robolectric calls no surface callbacks by itself.
	private void startLoop() throws Exception {
		game.gameView.surfaceCreated(game.gameView.getHolder());
		// drawThread is private; reflection fetches the thread that surfaceCreated started, so the
		// test can join it.
		Field thread = GameView.class.getDeclaredField("drawThread");
		thread.setAccessible(true);
		loop = (GameLoopThread) thread.get(game.gameView);
	}

	// Plays the board out pair by pair, reshuffling when no pair is left.
	private void clearBoard() {
		GameView board = game.gameView;
		// Each pass removes one pair. If the count did not move, no pair could be joined, so the
		// board is reshuffled and tried again. The score builds up as pairs go, which the endless
		// test relies on.
		while (board.remainingCells > 0) {
			int left = board.remainingCells;
			board.removePair();
			if (board.remainingCells == left) {
				board.shuffleGrid();
			}
		}
	}

	// Runs what the game loop hands to the main thread until the condition holds.
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 500 tries 10 ms apart, about 5 s. idle runs the messages the loop posted, since
		// the test's main looper runs nothing on its own. The final assert fails the test if time
		// runs out.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	private String text(int id) {
		return ((TextView) game.findViewById(id)).getText().toString();
	}

	private String resultText(int id) {
		return ((TextView) game.resultView.findViewById(id)).getText().toString();
	}

	private int starDrawable(int id) {
		// Gives the drawable resource a star's background was made from, which tells a lit star
		// from an unlit one.
		return shadowOf(game.resultView.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private int column(int level, String name) {
		// Opens and closes its own connection for each read, so each call sees what the game has
		// written so far.
		SQLiteDatabase db = new DatabaseHelper(game, LevelSelectActivity.DB_NAME).getReadableDatabase();
		Cursor cursor = db.query(LevelSelectActivity.TABLE_MODE_ONE, new String[] { name }, "id=?",
				new String[] { String.valueOf(level) }, null, null, null);
		cursor.moveToFirst();
		int value = cursor.getInt(0);
		cursor.close();
		db.close();
		return value;
	}

	private static int interstitialLoads() {
		int loads = 0;
		// Counts log lines under the Ads tag that start with loadInterstitial, each taken as one
		// load of the ad.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
			loads += item.msg.startsWith("loadInterstitial") ? 1 : 0;
		}
		return loads;
	}
}
