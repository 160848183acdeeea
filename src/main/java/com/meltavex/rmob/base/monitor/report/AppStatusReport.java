/*
 * Reports ad and app lifecycle events (expose, click, download, install, activity) to the server
 * through RmobServiceProvider and keeps two SQLite tables. RmobAppStatus tracks each downloaded
 * app by app_id with its package and status. ReportList holds reports whose response was not a
 * zero result, so they can be resent. A download writes the app row, an install marks it installed
 * and adds the package to needActivityAppList, and an activity report deletes the row. Database
 * work runs on one static cached thread pool or on the caller's thread, and failed reports are
 * resent with a growing report_times counter up to MAX_REPEAT_REPORT_TIMES.
 */
package com.meltavex.rmob.base.monitor.report;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.meltavex.rmob.base.data.JsonObject;
import com.meltavex.rmob.base.monitor.dao.AppStatusDaoHelper;
import com.meltavex.rmob.base.network.RmobResponse;
import com.meltavex.rmob.base.network.RmobServiceProvider;
import com.meltavex.rmob.base.utils.Methods;
import com.meltavex.rmob.base.utils.RmobApplicationUtil;
import com.meltavex.rmob.base.utils.RmobDeviceInfo;
import com.meltavex.rmob.base.utils.RmobLogUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppStatusReport {
    private Context mContext;

    /**
     * These report type codes are sent to the server and stored in ReportList.reporttype; they are
     * separate from the appstatus values 1001 to 1003 kept in AppStatusDaoHelper.
     */
    private static final int AD_EXPOSE = 2;
    private static final int AD_CLICK = 3;
    private static final int APP_DOWNLOAD = 4;
    private static final int APP_INSTALL = 5;
    private static final int APP_ACTIVITY = 6;

    /**
     * Compared with report_times, which starts at 3 and grows by 3 after each failed resend: rows
     * at 3, 6, ..., 27 are resent, nine tries in all, and a row that reaches 30 is deleted unsent.
     */
    public static final int MAX_REPEAT_REPORT_TIMES = 30; // 30次后就放弃

    private static final String TAG = AppStatusReport.class.getSimpleName();

    private static AppStatusReport instance = null;
    /**
     * Its one database is shared by the pool's tasks and the request callbacks, so none closes it.
     */
    private AppStatusDaoHelper statusDaoHelper = null;
    /**
     * Static so the pool is shared beyond a single instance; it is created only while null, and
     * nothing here shuts it down.
     */
    private static ExecutorService service = null;

    /**
     * Because this is a CopyOnWriteArrayList, loops over it see a snapshot while reportInstall and
     * the loading task add entries.
     */
    private List<String> needActivityAppList; // 需要上报活跃状态的应用

    /**
     * The resend of stored reports and the package-list load are both queued on the pool, so the
     * constructor returns before either finishes; needActivityAppList itself is assigned before
     * the load is queued, so it is non-null once construction ends.
     */
    private AppStatusReport(Context context) {
        mContext = context;
        if (service == null) {
            service = Executors.newCachedThreadPool();
        }
        statusDaoHelper = new AppStatusDaoHelper(mContext, AppStatusDaoHelper.DATABASE_NAME);
        sendLastFailedReport();

        // 初始化ActivityList
        initNeedActivityAppList();
    }

    /**
     * A null context yields null instead of an instance; otherwise the first context wins and is
     * kept, since nothing here resets instance.
     */
    public static AppStatusReport getInstance(Context context) {
        if (context == null) {
            RmobLogUtils.d("context为空");
            return null;
        }
        if (instance == null) {
            synchronized (AppStatusReport.class) {
                if (instance == null) {
                    instance = new AppStatusReport(context);
                }
            }
        }
        return instance;
    }

    // 初始化需要活跃状态上报的包名集合
    private void initNeedActivityAppList() {
        // Loads apps with status APP_INSTALL. Apps already reported active had their row deleted,
        // so they are not loaded.
        // Pool tasks walk and fill it while callers add to it.
        needActivityAppList = new CopyOnWriteArrayList<String>();

        // Runs on the pool, so the list may still be empty when the first activity report walks
        // it.
        Runnable appListRunnable = new Runnable() {
            public void run() {
                SQLiteDatabase statusDatabase = statusDaoHelper.getReadableDatabase();
                Cursor cursor = statusDatabase.query(AppStatusDaoHelper.RMOB_APP_TABLE, new String[] {
                        "packagename"
                }, "appstatus=?", new String[] {
                    String.valueOf(AppStatusDaoHelper.APP_INSTALL)
                }, null, null, null);

                RmobLogUtils.i(TAG, "initNeedActivityAppList query cursor.getCount() : " + cursor.getCount());

                while (cursor.moveToNext()) {
                    // There is no contains check here, so a package with several installed app_id
                    // rows is added once per row.
                    String pacakgeName = cursor.getString(cursor.getColumnIndex("packagename"));
                    needActivityAppList.add(pacakgeName);
                }

                cursor.close();
            }
        };

        service.submit(appListRunnable);
    }

    /**
     * 上报曝光行为
     * 
     * @param positionId 广告位Id
     * @param adId 广告id
     * @param appId 应用Id
     */
    public void reportExpose(final String positionId, final String adId, final String appId) {
        // The response decides the outcome: a JsonObject with result 0 ends it, and any other
        // result or a non-JsonObject response, null included, stores the report in ReportList for
        // resend; every report method below follows the same rule.
        RmobServiceProvider.applicationReport(mContext, appId, adId, AD_EXPOSE, positionId, RmobDeviceInfo.mAdMode,
                new RmobResponse() {

                    @Override
                    public void onReceive(Object reportResult) {
                        if (reportResult instanceof JsonObject) {
                            JsonObject jsonObject = (JsonObject) reportResult;
                            int result = jsonObject.getInt("result");
                            if (result == 0)
                                return;
                        }
                        storeReport(appId, AD_EXPOSE, adId, positionId, RmobDeviceInfo.mAdMode);
                    }
                });
    }

    /**
     * 上报点击行为
     * 
     * @param positionId 广告位Id
     * @param adId 广告id
     * @param appId 应用Id
     */
    public void reportClick(final String positionId, final String adId, final String appId) {
        RmobServiceProvider.applicationReport(mContext, appId, adId, AD_CLICK, positionId, RmobDeviceInfo.mAdMode,
                new RmobResponse() {

                    @Override
                    public void onReceive(Object reportResult) {
                        if (reportResult instanceof JsonObject) {
                            JsonObject jsonObject = (JsonObject) reportResult;
                            int result = jsonObject.getInt("result");
                            if (result == 0)
                                return;
                        }
                        storeReport(appId, AD_CLICK, adId, positionId, RmobDeviceInfo.mAdMode);
                    }
                });
    }

    /**
     * 通过网络下载广告广告包成功后进行上报
     * 
     * @param positionId 广告位Id
     * @param adId 广告id
     * @param appId 应用Id
     * @param packageName 应用粗来的包名
     */
    public void reportDownload(final String positionId, final String adId, final String appId,
            final String packageName) {
        RmobLogUtils.i(TAG, "------------ reportDownload called packageName is :--------------- " + packageName);
        // 存入app列表中
        storeRmobAppInfo(appId, adId, positionId, packageName);

        // The app row is written later on the pool while the network report starts at once, so the
        // report does not wait for the row.
        RmobServiceProvider.applicationReport(mContext, appId, adId, APP_DOWNLOAD, positionId, RmobDeviceInfo.mAdMode,
                new RmobResponse() {

                    @Override
                    public void onReceive(Object reportResult) {
                        RmobLogUtils.d("~~~~~~~~Just Mark reportDownload ~~~~~~~~~");

                        if (reportResult instanceof JsonObject) {
                            JsonObject jsonObject = (JsonObject) reportResult;
                            int result = jsonObject.getInt("result");

                            if (result == 0)
                                return;
                        } else {
                            RmobLogUtils.i(TAG, "reportDownload reportResult not obj"
                                + reportResult);
                        }

                        storeReport(appId, APP_DOWNLOAD, adId, positionId, RmobDeviceInfo.mAdMode);
                    }
                });
    }

    /**
     * Install events arrive only as a package name, so the app's ids come from the RmobAppStatus
     * row written by reportDownload; a package with no such row is still added to
     * needActivityAppList but sends nothing.
     */
    public void reportInstall(final String packageName) {
        RmobLogUtils.i(TAG, "-----------------reportInstall called ----------------------" + packageName);

        // 如果不包含这个包名就添加上
        if (!needActivityAppList.contains(packageName)) {
            // Added before the pool task runs, so reportActivityByProcess can see the package even
            // if the database lookup later finds no row.
            needActivityAppList.add(packageName);
        }

        Runnable installReportRunnable = new Runnable() {
            public void run() {
                // The ids returned here are already URL-encoded, and they are sent and stored in
                // that form.
                Map<String, String> info = getDownloadAppInfo(packageName);

                if (info == null) {
                    RmobLogUtils.i(TAG, "<--- reportInstall getDownloadAppInfo info NULL --->");
                    return;
                }

                // Queued as its own pool task, so the status change may land before or after the
                // network report is sent.
                updateAppStatus(AppStatusDaoHelper.APP_INSTALL, info.get("app_id"));

                RmobServiceProvider.applicationReport(mContext, info.get("app_id"), info.get("ad_id"),
                        APP_INSTALL, info.get("position_id"), RmobDeviceInfo.mAdMode, new RmobResponse() {

                            @Override
                            public void onReceive(Object reportResult) {

                                RmobLogUtils.i(TAG, "reportInstall reportResult :" + reportResult);

                                if (reportResult instanceof JsonObject) {
                                    JsonObject jsonObject = (JsonObject) reportResult;
                                    int result = jsonObject.getInt("result");

                                    if (result == 0)
                                        return;
                                }

                                // 存入待上报队列
                                storeReport(info.get("app_id"), APP_INSTALL, info.get("ad_id"), info.get("position_id"),
                                        RmobDeviceInfo.mAdMode);
                            }
                        });
            }
        };

        service.submit(installReportRunnable);
    }

    /**
     * The running apps are taken once from RmobApplicationUtil.getRunningTaskList and matched
     * against needActivityAppList, instead of being checked package by package as in
     * reportActivityByProcess.
     */
    public void reportAcitivity() {
        Runnable acitiviteAppReportRunnable = new Runnable() {
            public void run() {
                RmobLogUtils.d(TAG, "reportAppActivity Called ");

                List<String> packageNameList = getActivitedAppList();

                RmobLogUtils.d(TAG, "--------------- ! reportAppActivity getActivitedAppList() !-----------  "
                    + packageNameList.size());

                if (packageNameList.size() == 0)
                    return;

                // 上报
                for (String packageName : packageNameList) {

                    final Map<String, String> info = getDownloadAppInfo(packageName);

                    if (info == null) {
                        RmobLogUtils.d(TAG, "<--- reportAcitivity getDownloadAppInfo(packageName) NULL ---> : ");
                        continue;
                    }

                    // For activity the status task deletes the app's RmobAppStatus row, so a later
                    // call finds no info for this package and skips it, although the package stays
                    // in needActivityAppList.
                    updateAppStatus(AppStatusDaoHelper.APP_ACTIVITY, info.get("app_id"));

                    RmobServiceProvider.applicationReport(mContext, info.get("app_id"), info.get("ad_id"),
                            APP_ACTIVITY, info.get("position_id"), RmobDeviceInfo.mAdMode, new RmobResponse() {

                                @Override
                                public void onReceive(Object reportResult) {

                                    RmobLogUtils
                                            .d("~~~~~~~~~~~Just Mark reportAcitivity() ~~~~~~~~~~~~~~~~~~~~~~~");

                                    if (reportResult instanceof JsonObject) {
                                        JsonObject jsonObject = (JsonObject) reportResult;
                                        int result = jsonObject.getInt("result");

                                        if (result == 0)
                                            return;
                                    }

                                    // 存入待上报队列
                                    storeReport(info.get("app_id"), APP_ACTIVITY, info.get("ad_id"), info
                                            .get("position_id"), RmobDeviceInfo.mAdMode);
                                }
                            });

                }
            }
        };

        service.submit(acitiviteAppReportRunnable);
    }

    /**
     * AdManager.reportState calls this. It walks needActivityAppList directly and asks
     * Methods.isApkRunning for each package, so only packages running at that moment are reported.
     */
    public void reportActivityByProcess() {
        Runnable acitiviteAppReportRunnable = new Runnable() {
            public void run() {
                // The for-each below iterates a snapshot of the copy-on-write list, so packages
                // added meanwhile wait for the next call.
                List<String> packageNameList = needActivityAppList;
                RmobLogUtils.d(TAG, "----reportAppActivity2 packageNameList.size()---- " + packageNameList.size());

                if ((packageNameList.size() == 0))
                    return;

                for (String packageName : packageNameList) {
                    final Map<String, String> info = getDownloadAppInfo(packageName);

                    // A package whose row was deleted by an earlier activity report is skipped
                    // here on every later call.
                    if (info == null) {
                        RmobLogUtils.d(TAG, "<--- reportAcitivity getDownloadAppInfo info NULL ---> : ");
                        continue;
                    }

                    if (Methods.isApkRunning(mContext, packageName)) {

                        updateAppStatus(AppStatusDaoHelper.APP_ACTIVITY, info.get("app_id"));

                        RmobServiceProvider.applicationReport(mContext, info.get("app_id"), info.get("ad_id"),
                                APP_ACTIVITY, info.get("position_id"), RmobDeviceInfo.mAdMode, new RmobResponse() {

                                    @Override
                                    public void onReceive(Object reportResult) {
                                        RmobLogUtils
                                                .d("~~~~~~~~~~~Just Mark reportAcitivity ~~~~~~~~~~~~~~~~~~~~~~~");

                                        if (reportResult instanceof JsonObject) {
                                            JsonObject jsonObject = (JsonObject) reportResult;
                                            int result = jsonObject.getInt("result");

                                            if (result == 0)
                                                return;
                                        }

                                        // 存入待上报队列
                                        storeReport(info.get("app_id"), APP_ACTIVITY, info.get("ad_id"), info
                                                .get("position_id"), RmobDeviceInfo.mAdMode);
                                    }
                                });
                    }
                }
            }
        };

        service.submit(acitiviteAppReportRunnable);
    }

    /**
     * 发送失败存储上报数据
     * 
     * @param appId 应用id
     * @param reportType 上报类型
     * @param adId 广告Id
     * @param positionId 广告位Id
     * @param mode 模式
     */
    private void storeReport(String appId, int reportType, String adId, String positionId, String mode) {
        // Writes on the caller's thread, as deleteReport and updateReport also do, rather than
        // through the pool.
        RmobLogUtils.d(TAG, "store queue");
        SQLiteDatabase statusDatabase = statusDaoHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("app_id", appId);
        values.put("reporttype", reportType);
        values.put("ad_id", adId);
        values.put("position_id", positionId);
        values.put("dev_mode", mode);
        // Starts the attempt counter at 3; updateReport adds 3 after each failed resend, moving it
        // toward MAX_REPEAT_REPORT_TIMES.
        values.put("report_times", 3);
        // Plain insert: ReportList keys on app_id and reporttype, so while the same report for this
        // app_id is pending this row is not stored and insert returns -1.
        statusDatabase.insert(AppStatusDaoHelper.REPORT_TABLE_NAME, null, values);
        RmobLogUtils.d(TAG, "store queue end");
    }

    /**
     * 存储下载应用信息
     * 
     * @param appId appId
     * @param adId adId
     * @param positionId positionId
     * @param pkgName app包名
     */
    private void storeRmobAppInfo(final String appId, final String adId, final String positionId, final String pkgName) {
        Runnable storeAppInfoRunnable = new Runnable() {
            public void run() {
                SQLiteDatabase statusDatabase = statusDaoHelper.getWritableDatabase();

                if (statusDatabase == null) {
                    RmobLogUtils.d(TAG, "storeRmobAppInfo getWritableDatabase null");
                    return;
                }

                ContentValues values = new ContentValues();
                values.put("app_id", appId);
                values.put("packagename", pkgName);
                values.put("ad_id", adId);
                values.put("position_id", positionId);
                values.put("dev_mode", RmobDeviceInfo.mAdMode);
                values.put("appstatus", AppStatusDaoHelper.APP_DOWNLOAD);
                // CONFLICT_REPLACE on the app_id key means a second download of the same app_id
                // overwrites the row and resets appstatus to APP_DOWNLOAD.
                long rst = statusDatabase.insertWithOnConflict(AppStatusDaoHelper.RMOB_APP_TABLE, null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                RmobLogUtils.d(TAG, "storeRmobAppInfo insert result ----> " + rst + " <----");
            }
        };

        service.submit(storeAppInfoRunnable);
    }

    /**
     * 查询下载应用信息
     * 
     * @param packageName pkgName
     * @return 应用信息，未找到时为null
     */
    private Map<String, String> getDownloadAppInfo(String packageName) {
        // Returns null when the database handle is null or no RmobAppStatus row has this package
        // name; callers skip the package on null.
        Map<String, String> info = new HashMap<String, String>();
        SQLiteDatabase statusDatabase = statusDaoHelper.getReadableDatabase();
        if (statusDatabase == null)
            return null;

        RmobLogUtils.d(TAG, "--- getDownloadAppInfo packageName --- " + packageName);

        Cursor cursor = statusDatabase.query(AppStatusDaoHelper.RMOB_APP_TABLE, new String[] {
                "app_id", "ad_id", "position_id", "dev_mode"
        }, "packagename=?", new String[] {
            packageName
        }, null, null, null);

        RmobLogUtils.d(TAG, "--- getDownloadAppInfo query cursor.getCount --- " + cursor.getCount());

        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        // Several app_id rows can share one package name; the last row returned by the query is
        // the one used.
        cursor.moveToLast();

        String adId = cursor.getString(cursor.getColumnIndex("ad_id"));
        String appId = cursor.getString(cursor.getColumnIndex("app_id"));
        String positionId = cursor.getString(cursor.getColumnIndex("position_id"));
        String devMode = cursor.getString(cursor.getColumnIndex("dev_mode"));

        // The three ids are URL-encoded with the platform default charset, so an id "a b" becomes
        // "a+b", while dev_mode is kept raw.
        info.put("ad_id", URLEncoder.encode(adId));
        info.put("app_id", URLEncoder.encode(appId));
        info.put("position_id", URLEncoder.encode(positionId));
        info.put("dev_mode", devMode);

        cursor.close();

        return info;
    }

    // 比对所有正在运行的进程
    public List<String> getActivitedAppList() {
        // retainAll changes the list from RmobApplicationUtil in place and returns it; for example
        // running [a, b, c] against needed [b, d] gives [b].
        List<String> currentRunningTastList = RmobApplicationUtil.getRunningTaskList(mContext);

        // 检查当前运行列表中是否有需要上报 activity 状态的包名
        currentRunningTastList.retainAll(needActivityAppList);

        return currentRunningTastList;
    }

    /**
     * 重新发送之前失败的上报请求
     */
    public void sendLastFailedReport() {
        // Each pass reads every ReportList row and resends it with its stored type, ids and mode;
        // a zero result deletes the row, and anything else raises report_times by 3. The
        // constructor calls this, so creating the instance starts one pass.
        Runnable getFailedReportRunnable = new Runnable() {
            public void run() {
                RmobLogUtils.i(TAG, "-- sendLastFailedReport() Called --");
                SQLiteDatabase statusDatabase = statusDaoHelper.getReadableDatabase();
                String sql = String.format("select * from %s", AppStatusDaoHelper.REPORT_TABLE_NAME);
                Cursor cursor = statusDatabase.rawQuery(sql, null);

                RmobLogUtils.i(TAG, "REPORT_TABLE all cursor count : " + cursor.getCount());
                if (cursor.getCount() == 0) {
                    cursor.close();
                    return;
                }

                while (cursor.moveToNext()) {
                    // Example: a row read with report_times 27 is sent once more; if that fails,
                    // updateReport writes 30 and the next pass deletes it unsent.
                    final int reportTimes = cursor.getInt(cursor.getColumnIndex("report_times"));
                    final String appId = cursor.getString(cursor.getColumnIndex("app_id"));
                    final int reportType = cursor.getInt(cursor.getColumnIndex("reporttype"));
                    String adId = cursor.getString(cursor.getColumnIndex("ad_id"));
                    String positionId = cursor.getString(cursor.getColumnIndex("position_id"));
                    String mode = cursor.getString(cursor.getColumnIndex("dev_mode"));

                    // 超过最大次数不在上报
                    if (reportTimes >= MAX_REPEAT_REPORT_TIMES) {
                        // app_id and reporttype are the key, so only this row goes.
                        deleteReport(appId, reportType);
                        continue;
                    }

                    // reportTimes, appId and reportType are captured as finals, so the callback
                    // updates or deletes exactly the row read here, keyed by app_id and
                    // reporttype.
                    RmobServiceProvider.applicationReport(mContext, appId, adId, reportType, positionId, mode,
                            new RmobResponse() {
                                @Override
                                public void onReceive(Object reportResult) {
                                    RmobLogUtils.i(TAG, "sendLastFailedReport() -> onReceive() -- "
                                        + reportResult);
                                    if (reportResult instanceof JsonObject) {
                                        JsonObject jsonObject = (JsonObject) reportResult;
                                        int result = jsonObject.getInt("result");
                                        if (result == 0) {
                                            deleteReport(appId, reportType);
                                            return;
                                        }
                                    }
                                    // Any non-zero result or non-JsonObject response counts as a
                                    // failure and raises the counter.
                                    updateReport(appId, reportType, reportTimes);
                                }
                            });
                }

                // The cursor closes once every resend has been issued, before the responses
                // arrive.
                cursor.close();
            }
        };

        service.submit(getFailedReportRunnable);
    }

    /**
     * 删除上报
     * 
     * @param appId appId
     * @param reportType 上报类别
     */
    private void deleteReport(String appId, int reportType) {
        RmobLogUtils.i(TAG, "delete Report1");
        // Runs on whichever thread calls it, either the pool task at the limit check or the
        // response callback after a successful resend.
        SQLiteDatabase database = statusDaoHelper.getWritableDatabase();
        String deleteSql = String.format("delete from %s where app_id=? and reporttype=?",
                AppStatusDaoHelper.REPORT_TABLE_NAME);
        database.execSQL(deleteSql, new Object[] {
            appId, reportType
        });
        RmobLogUtils.i(TAG, "delete Report2");
    }

    /**
     * 更新上报
     * 
     * @param appId appId
     * @param reportType 上报类别
     * @param reportTime 已上报次数
     */
    private void updateReport(String appId, int reportType, int reportTime) {
        SQLiteDatabase database = statusDaoHelper.getWritableDatabase();
        // The new count is formatted into the SQL as a number, so reportTime 6 gives
        // report_times=9, while app_id and reporttype stay bound parameters.
        String sql = String.format("update %s set report_times=%d where app_id=? and reporttype=?",
                AppStatusDaoHelper.REPORT_TABLE_NAME, reportTime + 3);
        database.execSQL(sql, new Object[] {
            appId, reportType
        });
    }

    /**
     * 更新应用安装信息
     * 
     * @param reportType 上报类别
     * @param appId appId
     */
    private void updateAppStatus(final int reportType, final String appId) {
        // Only two types do anything: APP_INSTALL sets appstatus to 1002 for the app_id, and
        // APP_ACTIVITY deletes the app's row; any other type leaves sql empty and the task ends
        // without touching the database.
        Runnable updateRunnable = new Runnable() {
            public void run() {
                String sql = "";

                SQLiteDatabase statusDatabase = statusDaoHelper.getWritableDatabase();

                if (reportType == AppStatusDaoHelper.APP_INSTALL) {
                    sql = String.format("update %s set appstatus=%d where app_id=?",
                            AppStatusDaoHelper.RMOB_APP_TABLE, AppStatusDaoHelper.APP_INSTALL);
                } else if (reportType == AppStatusDaoHelper.APP_ACTIVITY) {
                    sql = String.format("delete from %s where app_id=?", AppStatusDaoHelper.RMOB_APP_TABLE);
                }

                if (TextUtils.isEmpty(sql))
                    return;

                statusDatabase.execSQL(sql, new Object[] {
                    appId
                });
            }
        };

        // Returns at once; the update or delete happens later on the pool.
        service.submit(updateRunnable);
    }
}
