/*
 * Stores ad position ids with their data in the attrs table through one shared AttributesDbHelper.
 * Each public method is synchronized on the single instance and opens a database handle, uses it,
 * then closes it, so calls never overlap; select reads back only the position ids.
 */
package com.meltavex.rmob.base.database.controls;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meltavex.rmob.base.data.JsonObject;

import java.util.ArrayList;
import java.util.Map;

public class AttributesDao {

	private static AttributesDao sInstance;
	private AttributesDbHelper mDbHelper;

	/**
	 * The first caller's context builds the helper; contexts passed on later calls are ignored.
	 */
	public static AttributesDao getInstance(Context context) {
		if (sInstance == null) {
			synchronized (AttributesDao.class) {
				if (sInstance == null) {
					sInstance = new AttributesDao(context);
				}
			}
		}
		return sInstance;
	}

	private AttributesDao(Context context) {
		mDbHelper = new AttributesDbHelper(context);
	}

	public synchronized void insert(Map<String, JsonObject> map) {
		if (map == null || map.size() < 1) {
			return;
		}
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		try {
			// No transaction wraps the loop: position_id is the primary key, so an id already
			// stored makes execSQL throw, rows inserted before it stay, later entries are skipped,
			// and the exception reaches the caller after finally closes the handle.
			for (Map.Entry<String, JsonObject> entry : map.entrySet()) {
				String sql = String.format("insert into %s(position_id, data) values(?, ?)",
						AttributesDbHelper.ATTR_TABLE_NAME);
				Object[] bindArgs = new Object[] { entry.getKey(), entry.getValue() };
				db.execSQL(sql, bindArgs);
			}
		} finally {
			db.close();
		}
	}

	public synchronized void clear() {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.delete(AttributesDbHelper.ATTR_TABLE_NAME, "", null);
		db.close();
	}

	public synchronized ArrayList<String> select() {
		// Returned empty when the table has no rows.
		ArrayList<String> data = new ArrayList<String>();
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		String sql = String.format("select position_id from %s", AttributesDbHelper.ATTR_TABLE_NAME);
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			String adPositionId = cursor.getString(cursor.getColumnIndex("position_id"));
			data.add(adPositionId);
		}
		cursor.close();
		db.close();
		return data;
	}

}
