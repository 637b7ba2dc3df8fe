/*
 * Mirrors two preference flags in check boxes and saves each change at once. Turning music on or
 * off also starts or stops BgMusicService immediately.
 */
package com.velbelor.llk;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Sound effects and background music on or off, kept in the preferences game_music_sp.
 */
public class SettingActivity extends Activity implements CompoundButton.OnCheckedChangeListener {
	private SharedPreferences settingPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		settingPreferences = getSharedPreferences("game_music_sp", MODE_PRIVATE);
		CheckBox effectCheck = findViewById(R.id.effect_music_check);
		CheckBox musicCheck = findViewById(R.id.bg_music_check);
		effectCheck.setChecked(settingPreferences.getBoolean("effect_music", true));
		musicCheck.setChecked(settingPreferences.getBoolean("bg_music", true));
		// Listeners are attached after the saved states are set, so restoring the boxes writes
		// nothing and starts no service.
		effectCheck.setOnCheckedChangeListener(this);
		musicCheck.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getId() == R.id.effect_music_check) {
			settingPreferences.edit().putBoolean("effect_music", isChecked).commit();
		} else {
			// LevelSelectActivity reads this flag on create to decide whether to start the music.
			settingPreferences.edit().putBoolean("bg_music", isChecked).commit();
			Intent intent = new Intent(this, BgMusicService.class);
			if (isChecked) {
				startService(intent);
			} else {
				stopService(intent);
			}
		}
	}
}
