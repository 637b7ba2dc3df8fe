/*
 * Creates the level table once, when the database file is first made, with one row per level
 * holding a zeroed score and zero stars.
 */
package com.velbelor.llk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velbelor.llk.LevelSelectActivity;

/**
 * The level table: one row per level (id 0 to 299) with its best score, its stars and whether it
 * is locked. Only level 0 starts open.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	// 关卡总数，下一关在 300 处回到 0
	public static final int LEVEL_COUNT = 300;

	public DatabaseHelper(Context context, String name) {
		super(context, name, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table " + LevelSelectActivity.TABLE_MODE_ONE
				+ " (id integer primary key, score integer, star integer, lock integer)");
		// One transaction wraps the 300 inserts so they are written in a single commit; an
		// exception before setTransactionSuccessful leaves none of them.
		db.beginTransaction();
		try {
			for (int i = 0; i < LEVEL_COUNT; i++) {
				ContentValues cvs = new ContentValues();
				cvs.put("id", i);
				cvs.put("score", 0);
				cvs.put("star", 0);
				// Level 0 is the only open row at first; a later row is unlocked when the level
				// before it is passed, as LevelSelectActivityTest shows.
				cvs.put("lock", i == 0 ? 0 : 1);
				db.insert(LevelSelectActivity.TABLE_MODE_ONE, null, cvs);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
