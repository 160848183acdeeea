package com.meltavex.rmob.base.database.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownLoadDBHelper extends SQLiteOpenHelper {

	public static final String TABLE_NAME = "download_info";

	/**
	 * A file of its own: SQLiteOpenHelper calls onCreate only while a file has no version yet, so
	 * sharing AttributesDbHelper's RmobNativeAd.db would leave one of the two tables uncreated.
	 */
	public static final String DB_NAME = "RmobDownload.db";

	// 版本号
	private static final int DEFAULT_VERSION = 1;

	// 该表记录下载地址及下载进度
	private static final String DOWNLOAD_CREATOR = String.format("create table %s(id integer "
			+ "PRIMARY KEY AUTOINCREMENT,total_size integer,complete_size integer,url text)",
			DownLoadDBHelper.TABLE_NAME);

	public DownLoadDBHelper(Context context) {
		this(context, DownLoadDBHelper.DB_NAME, null);
	}

	public DownLoadDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
		this(context, name, factory, DownLoadDBHelper.DEFAULT_VERSION);
	}

	public DownLoadDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DownLoadDBHelper.DOWNLOAD_CREATOR);
	}

	/**
	 * Empty, so a higher version number by itself changes no table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
