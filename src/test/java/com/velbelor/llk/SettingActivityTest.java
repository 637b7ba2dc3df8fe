/*
 * Drives the settings screen's check boxes through Robolectric and checks their effect in other
 * components. The sound-effects box must reach GameActivity's view when the game starts and again
 * when it restarts. The music box, together with LevelSelectActivity's lifecycle, must start and
 * stop BgMusicService. A third test reads the service's mediaPlayer field by reflection to check
 * that it loops, plays, is kept across start commands and stops when the service is destroyed.
 */
package com.velbelor.llk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	@Test
	public void soundEffectsTurnedOffReachTheGameOnItsStart() {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		CheckBox effects = settings.findViewById(R.id.effect_music_check);
		// Effects start switched on, so one click turns them off.
		assertTrue(effects.isChecked());
		effects.performClick();

		// The game is built only after the click, so its start must already see effects off.
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		assertFalse(game.get().gameView.soundEnabled);
		effects.performClick();
		// The setting is switched back on while the game runs, so only the restart can bring the
		// change into the view.
		game.pause().stop().restart().start();
		assertTrue(game.get().gameView.soundEnabled);
	}

	@Test
	public void theLauncherAndTheMusicSwitchStartAndStopTheMusic() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		ActivityController<LevelSelectActivity> launcher = Robolectric
				.buildActivity(LevelSelectActivity.class).setup();
		// Setting up the launcher alone must start the music service.
		assertEquals(BgMusicService.class.getName(),
				app.getNextStartedService().getComponent().getClassName());

		CheckBox music = Robolectric.buildActivity(SettingActivity.class).setup().get()
				.findViewById(R.id.bg_music_check);
		music.performClick();
		assertEquals(BgMusicService.class.getName(),
				app.getNextStoppedService().getComponent().getClassName());
		music.performClick();
		assertEquals(BgMusicService.class.getName(),
				app.getNextStartedService().getComponent().getClassName());

		// Destroying the launcher stops the service even though the music box is still on.
		launcher.pause().stop().destroy();
		assertEquals(BgMusicService.class.getName(),
				app.getNextStoppedService().getComponent().getClassName());
		// This click turns the music off, so a new launcher must start nothing and the queue of
		// started services stays empty.
		music.performClick();
		Robolectric.buildActivity(LevelSelectActivity.class).setup();
		assertNull(app.getNextStartedService());
	}

	@Test
	public void theServiceLoopsTheMusicWithOnePlayer() throws Exception {
		// Every source reports a 1000 ms duration with no preparation delay, so the shadow player
		// can prepare and play at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ServiceController<BgMusicService> service = Robolectric.buildService(BgMusicService.class,
				new Intent()).create().startCommand(0, 1);
		Field field = BgMusicService.class.getDeclaredField("mediaPlayer");
		field.setAccessible(true);
		MediaPlayer player = (MediaPlayer) field.get(service.get());
		assertTrue(player.isLooping());
		assertTrue(player.isPlaying());

		// A second start command must reuse the existing player instead of creating another.
		service.startCommand(0, 2);
		assertSame(player, field.get(service.get()));
		service.destroy();
		assertFalse(player.isPlaying());
	}
}
