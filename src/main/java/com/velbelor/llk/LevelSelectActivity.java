/*
 * Reads all levels from the database each time the screen resumes, keeps a lock flag per list row,
 * and turns a tap into a GameActivity start with a mode and a level. Background music is started
 * here when the setting allows, and stopped when the activity is destroyed.
 */
package com.velbelor.llk;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.velbelor.llk.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the levels with their stars and locks, and starts a level, endless mode or
 * the settings.
 */
public class LevelSelectActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	// 闯关模式
	public static final int MODE_ONE = 1;

	// 无尽模式
	public static final int MODE_THREE = 3;

	public static final String DB_NAME = "llk.db";

	public static final String TABLE_MODE_ONE = "user_genju";

	private ListView levelList;

	/**
	 * Runs parallel to the adapter's rows: index i is the lock flag of the row at position i.
	 */
	private List<Boolean> levelLocked = new ArrayList<Boolean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_level_select);
		levelList = findViewById(R.id.level_list);
		levelList.setOnItemClickListener(this);
		findViewById(R.id.endless_button).setOnClickListener(this);
		findViewById(R.id.setting_button).setOnClickListener(this);

		SharedPreferences sp = getSharedPreferences("game_music_sp", MODE_PRIVATE);
		// Defaults to on when the setting was never saved, the same default SettingActivity shows.
		if (sp.getBoolean("bg_music", true)) {
			startService(new Intent(this, BgMusicService.class));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 每次回到本页都重新读取关卡，过关后下一关显示为已解锁
		List<String> levels = new ArrayList<String>();
		// Cleared so the flags stay in step with the list built below.
		levelLocked.clear();
		SQLiteDatabase db = new DatabaseHelper(this, DB_NAME).getReadableDatabase();
		// Ordered by id, so a list position equals the level id that startGame passes on.
		Cursor cursor = db.query(TABLE_MODE_ONE, new String[] { "id", "star", "lock" },
				null, null, null, null, "id");
		while (cursor.moveToNext()) {
			int star = cursor.getInt(1);
			boolean locked = cursor.getInt(2) != 0;
			// star sets how many filled marks lead: star 2 gives "★★" + "☆" = "★★☆", and star 0
			// gives "☆☆☆".
			String stars = "★★★".substring(0, star) + "☆☆☆".substring(star);
			levels.add("关卡" + cursor.getInt(0) + "  " + (locked ? "未解锁" : stars));
			levelLocked.add(locked);
		}
		cursor.close();
		db.close();
		levelList.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, levels));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopService(new Intent(this, BgMusicService.class));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position comes from the list, so it indexes the flags read on the last resume.
		if (levelLocked.get(position)) {
			Toast.makeText(this, "该关卡尚未解锁", Toast.LENGTH_SHORT).show();
			return;
		}
		startGame(MODE_ONE, position);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.endless_button:
			// Endless play always starts from level 0.
			startGame(MODE_THREE, 0);
			break;
		case R.id.setting_button:
			startActivity(new Intent(this, SettingActivity.class));
			break;
		}
	}

	private void startGame(int mode, int level) {
		Intent intent = new Intent(this, GameActivity.class);
		intent.putExtra("game_mode", mode);
		intent.putExtra("game_round", level);
		startActivity(intent);
	}
}
