/*
 * Creates and opens the RmobNativeAd.db SQLite file that holds the attrs table used by
 * AttributesDao.
 */
package com.meltavex.rmob.base.database.controls;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AttributesDbHelper extends SQLiteOpenHelper {

	public static final String ATTR_TABLE_NAME = "attrs";

	// 版本号
	private static final int VERSION = 1;

	/**
	 * position_id is text, so an id such as "0012" keeps its leading zeros.
	 */
	private static final String CONTROLS_CREATOR = String.format("create table  %s(position_id text PRIMARY KEY,"
			+ "data text)", AttributesDbHelper.ATTR_TABLE_NAME);

	/**
	 * Uses the default file name and VERSION; the three constructors chain down to
	 * SQLiteOpenHelper.
	 */
	public AttributesDbHelper(Context context) {
		this(context, "RmobNativeAd.db", null);
	}

	public AttributesDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
		this(context, name, factory, VERSION);
	}

	public AttributesDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	/**
	 * Runs only when the file is first created, so changing CONTROLS_CREATOR does not alter a
	 * table that already exists.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CONTROLS_CREATOR);
	}

	/**
	 * With VERSION at 1 this is never called; raising VERSION would call it and leave the table as
	 * it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
