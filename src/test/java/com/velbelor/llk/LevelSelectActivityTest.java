/*
 * Checks the launcher against a fresh level table. It covers the list built on resume, the refusal
 * of locked rows, and the intents for levels, endless mode and settings. It also checks that a
 * level passed in GameActivity shows up on return.
 */
package com.velbelor.llk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LevelSelectActivityTest {

	@Test
	public void appStartsAndAnOpenedLevelShowsItsBoardDealt() {
		LevelSelectActivity launcher = Robolectric.buildActivity(LevelSelectActivity.class)
				.setup().get();
		ListView list = launcher.findViewById(R.id.level_list);
		list.performItemClick(null, 0, 0);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(LevelSelectActivity.MODE_ONE, intent.getIntExtra("game_mode", -1));
		assertEquals(0, intent.getIntExtra("game_round", -1));

		GameView board = Robolectric.buildActivity(GameActivity.class, intent).setup().get().gameView;
		// Starting level 0 deals 16 tiles.
		assertEquals(16, GameViewTest.tiles(board.grid));
	}

	@Test
	public void listsLevelsWithStarsAndLocksAndRefusesALockedOne() {
		LevelSelectActivity launcher = Robolectric.buildActivity(LevelSelectActivity.class)
				.setup().get();
		ListView list = launcher.findViewById(R.id.level_list);
		assertEquals(300, list.getAdapter().getCount());
		// Row 0 is open with zero stars, so it shows three empty marks; row 1 shows its lock
		// instead of stars.
		assertEquals("关卡0  ☆☆☆", list.getAdapter().getItem(0));
		assertEquals("关卡1  未解锁", list.getAdapter().getItem(1));

		list.performItemClick(null, 1, 1);
		// The locked row starts nothing and explains itself in a toast.
		assertNull(shadowOf(launcher).getNextStartedActivity());
		assertEquals("该关卡尚未解锁", ShadowToast.getTextOfLatestToast());

		launcher.findViewById(R.id.endless_button).performClick();
		Intent endless = shadowOf(launcher).getNextStartedActivity();
		assertEquals(LevelSelectActivity.MODE_THREE, endless.getIntExtra("game_mode", -1));
		launcher.findViewById(R.id.setting_button).performClick();
		assertEquals(SettingActivity.class.getName(),
				shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aLevelPassedInTheGameShowsTheNextOpenOnReturn() {
		ActivityController<LevelSelectActivity> launcher = Robolectric
				.buildActivity(LevelSelectActivity.class).setup();
		list(launcher).performItemClick(null, 0, 0);
		Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
		// Paused and stopped as if the game covered it, so the restart below runs onResume again.
		launcher.pause().stop();

		GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
		// Passing level 0 with 1200 points and two stars saves the stars and opens level 1.
		game.onLevelFinished(1200, 2);
		game.finish();

		// onResume re-reads the table: ★★☆ for level 0, level 1 open and level 2 still locked.
		launcher.restart().resume();
		assertEquals("关卡0  ★★☆", list(launcher).getAdapter().getItem(0));
		assertEquals("关卡1  ☆☆☆", list(launcher).getAdapter().getItem(1));
		assertEquals("关卡2  未解锁", list(launcher).getAdapter().getItem(2));
	}

	private static ListView list(ActivityController<LevelSelectActivity> launcher) {
		return launcher.get().findViewById(R.id.level_list);
	}
}
