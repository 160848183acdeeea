/*
 * Keeps download progress per URL, total and completed sizes, in the download_info table of
 * RmobDownload.db. One shared instance owns the DownLoadDBHelper, and every public method is
 * synchronized and closes its handle before returning. insert, update and delete catch and print
 * database errors instead of throwing, while query lets them propagate.
 */
package com.meltavex.rmob.base.database.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.meltavex.rmob.base.network.download.model.AppDownloadInfo;
import com.meltavex.rmob.base.utils.RmobLogUtils;

public class DownloadDao {
	private static DownloadDao sInstance;
	private DownLoadDBHelper mDatabaseHelper;

	private DownloadDao(Context context) {
		this.mDatabaseHelper = new DownLoadDBHelper(context);
	}

	/**
	 * Returns null for a null context, whether or not an instance exists, so callers must check;
	 * otherwise the first non-null context builds the shared instance.
	 */
	public static DownloadDao getInstance(Context context) {
		if (context == null) {
			RmobLogUtils.d("传入context为空");
			return null;
		}
		if (sInstance == null) {
			synchronized (DownloadDao.class) {
				if (sInstance == null) {
					sInstance = new DownloadDao(context);
				}
			}
		}
		return sInstance;
	}

	public synchronized void insert(AppDownloadInfo info) {
		if (info == null) {
			return;
		}
		SQLiteDatabase db = this.mDatabaseHelper.getWritableDatabase();
		try {
			// Only id is a key and it is assigned automatically here, so each call adds a new row,
			// even for a url already stored.
			String sql = String.format(
					"replace into %s(total_size, complete_size, url) values(?,?,?)",
					DownLoadDBHelper.TABLE_NAME);
			Object[] bindArgs = new Object[] { info.appTotalSize, info.completedSize,
					info.downloadUrl };
			db.execSQL(sql, bindArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	public synchronized void update(AppDownloadInfo info) {
		if (info == null) {
			return;
		}
		SQLiteDatabase db = this.mDatabaseHelper.getWritableDatabase();
		try {
			// Matches rows by url; when none matches, nothing is written and no row is added, so
			// insert must come first.
			String sql = String.format("update %s set total_size=?, complete_size=? where url=?",
					DownLoadDBHelper.TABLE_NAME);
			Object[] bindArgs = new Object[] { info.appTotalSize, info.completedSize,
					info.downloadUrl };
			db.execSQL(sql, bindArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
	}

	public synchronized void delete(String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		SQLiteDatabase db = this.mDatabaseHelper.getWritableDatabase();
		try {
			db.delete(DownLoadDBHelper.TABLE_NAME, "url=?", new String[] { url });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	public synchronized AppDownloadInfo query(String url) {
		// Always returns a non-null object: for an empty url or no matching row its size fields
		// keep the values a new AppDownloadInfo has.
		AppDownloadInfo info = new AppDownloadInfo();
		if (TextUtils.isEmpty(url)) {
			return info;
		}
		SQLiteDatabase db = this.mDatabaseHelper.getReadableDatabase();
		String sql = String.format("select total_size, complete_size from %s where url=?",
				DownLoadDBHelper.TABLE_NAME);
		Cursor cursor = db.rawQuery(sql, new String[] { url });
		// If several rows share the url, only the first one is read.
		if (cursor.moveToFirst()) {
			int totalSize = cursor.getInt(cursor.getColumnIndex("total_size"));
			int completeSize = cursor.getInt(cursor.getColumnIndex("complete_size"));

			info.appTotalSize = totalSize;
			info.completedSize = completeSize;
		}
		cursor.close();
		db.close();
		return info;
	}
}
