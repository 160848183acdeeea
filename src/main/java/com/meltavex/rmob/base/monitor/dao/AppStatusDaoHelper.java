package com.meltavex.rmob.base.monitor.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the report_info database. RmobAppStatus tracks downloaded ad apps and ReportList holds
 * reports awaiting resend.
 */
public class AppStatusDaoHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "report_info";
    public static final String RMOB_APP_TABLE = "RmobAppStatus";
    /**
     * app_id is the primary key, so each app has one row. appstatus holds the APP_ codes below.
     */
    private final String APP_CENTER_TABLE = "create table " + RMOB_APP_TABLE + "(app_id varchar(50) primary key," +
            "packagename varchar(50),ad_id varchar(50),position_id varchar(10),dev_mode varchar(5),appstatus integer);";

    public static final String REPORT_TABLE_NAME = "ReportList";
    /**
     * Keyed by app_id and reporttype, so each report type of an app can wait for its resend.
     */
    private final String REPORT_NOT_SEND_TABLE = "create table " + REPORT_TABLE_NAME + "(app_id varchar(50)," +
            "reporttype integer,ad_id varchar(50),position_id varchar(10),dev_mode varchar(5),report_times integer," +
            "primary key(app_id,reporttype));";

    private static final int DEFAULT_VERSION = 2;

    /**
     * Status codes stored in appstatus. These are separate from the 4–6 report types that
     * AppStatusReport sends.
     */
    public static final int APP_DOWNLOAD = 1001;
    public static final int APP_INSTALL = 1002;
    public static final int APP_ACTIVITY = 1003;

    public AppStatusDaoHelper(Context context, String name) {
        this(context, name, DEFAULT_VERSION);
    }

    public AppStatusDaoHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }

    public AppStatusDaoHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(APP_CENTER_TABLE);
        db.execSQL(REPORT_NOT_SEND_TABLE);
    }

    /**
     * onCreate runs only on a fresh database. A schema change needs a higher DEFAULT_VERSION plus
     * migration here to reach existing installs: version 2 keys ReportList on app_id and
     * reporttype, and keeps the pending rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            db.execSQL("alter table " + REPORT_TABLE_NAME + " rename to ReportList_v1");
            db.execSQL(REPORT_NOT_SEND_TABLE);
            db.execSQL("insert into " + REPORT_TABLE_NAME + " select * from ReportList_v1");
            db.execSQL("drop table ReportList_v1");
        }
    }
}
