/*
 * Holds one process-wide entry point over the service, download and status-report singletons. It
 * stores the ad app id, app pid, test mode and ad position id, and passes task submission, timers
 * and activity reporting on to those helpers. getInstance must run before any other call. close
 * clears the instance, so the next getInstance builds a fresh one.
 */
package com.meltavex.rmob.base.manager;

import android.content.Context;

import com.meltavex.rmob.base.monitor.report.AppStatusReport;
import com.meltavex.rmob.base.network.download.DownloadManager;
import com.meltavex.rmob.base.service.ServiceManager;
import com.meltavex.rmob.base.service.ServiceTaskExecutor;
import com.meltavex.rmob.base.utils.Methods;
import com.meltavex.rmob.base.utils.RmobLogUtils;

public class AdManager {
    private Context mContext;
    private ServiceManager mServiceManager = null;
    private DownloadManager mDownloadManager = null;
    private AppStatusReport mAppStatusReport = null;

    private static AdManager sInstance;

    private AdManager(Context context) {
        mContext = context;
        mServiceManager = ServiceManager.getInstance(mContext);
        mDownloadManager = DownloadManager.getInstance(mContext);
        mAppStatusReport = AppStatusReport.getInstance(mContext);
    }

    /**
     * Only the context from the first call is kept; later contexts are ignored until close resets
     * sInstance.
     */
    public static AdManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (AdManager.class) {
                if (sInstance == null) {
                    sInstance = new AdManager(context);
                }
            }
        }
        return sInstance;
    }

    private String adAppId = "";
    private String adAppPid = "";
    private boolean isTestMode = true;
    private static final String APP_ID_KEY = "rmob_id";
    private static final String APP_PID_KEY = "rmob_appid";

    public void init(String appId, String appPid, boolean mode) {
        adAppId = appId;
        adAppPid = appPid;
        isTestMode = mode;
    }

    /**
     * Looks up both ids with Methods.getAppLicationMetaData under APP_ID_KEY and APP_PID_KEY,
     * rather than taking them from the caller.
     */
    public void init(boolean mode) {
        adAppId = Methods.getAppLicationMetaData(mContext, APP_ID_KEY);
        adAppPid = Methods.getAppLicationMetaData(mContext, APP_PID_KEY);

        isTestMode = mode;
    }

    /**
     * Clears the singleton before closing the service manager; the download and status-report
     * singletons stay as they are.
     */
    public void close() {
        RmobLogUtils.d("------------------- adManager close() ---------------- ");
        sInstance = null;
        mServiceManager.close();
    }

    public void submitTask(ServiceTaskExecutor executor) {
        // With no binder the task is dropped, not queued, so it never runs later.
        if (mServiceManager.isBinderNull()) {
            RmobLogUtils.d("-----------AdManager mServiceManager.isBinderNull() ------------- ");
            return;
        }
        mServiceManager.submitTask(executor);
    }

    public void startTimerTask(int timeInterval, Runnable runnable) {
        mServiceManager.startTimerTask(timeInterval, runnable);
    }

    private String adPositionId = "";

    public void setAdPositionId(String pid) {
        adPositionId = pid;
    }

    public String getAdPositionId() {
        return adPositionId;
    }

    public void setAdAppId(String appId) {
        adAppId = appId;
    }

    public String getAdAppId() {
        return adAppId;
    }

    public void reportState() {
        mAppStatusReport.reportActivityByProcess();
    }
}
