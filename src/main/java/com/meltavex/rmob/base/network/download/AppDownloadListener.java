/*
 * Shows one download's progress in a status-bar notification. onStart takes the notification id
 * from the hash of the download URL and posts it, onProgress rewrites its text at whole-percent
 * steps, onFailed replaces it with a failure message, and onSuccess removes it and hands the APK
 * to Methods.installApplication. mNotificationId and mLastPercent are set by these callbacks and
 * read by the later ones, so onStart must run before the others.
 */
package com.meltavex.rmob.base.network.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.meltavex.rmob.base.network.download.model.AppDownloadInfo;
import com.meltavex.rmob.base.utils.Methods;
import com.meltavex.rmob.base.utils.RmobLogUtils;

/**
 * AppDownloadManager 的监听器
 */

public class AppDownloadListener implements RmobDownloadListener {

    private Context mContext;
    private Notification mNotification;

    /**
     * Downloads of the same URL get the same id and so share one notification slot.
     */
    private int mNotificationId;
    /**
     * 防止进度更新过快，导致通知栏界面卡死
     */
    private int mLastPercent = 0;
    private PendingIntent mIntent;
    private NotificationManager mNotificationManager;

    public AppDownloadListener(Context context) {
        this.mContext = context;
        // The content intent wraps an empty Intent; the same PendingIntent is reused by every
        // update.
        this.mIntent = PendingIntent.getActivity(this.mContext, 0, new Intent(), 0);
        this.mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        this.mNotification = new Notification();
        this.mNotification.tickerText = "开始下载";
        this.mNotification.defaults = Notification.DEFAULT_LIGHTS;
        this.mNotification.icon = android.R.drawable.stat_sys_download;
    }

    /*************************************************
     * Starting download
     *
     * @param item
     ***********************************************/
    @Override
    public void onStart(AppDownloadInfo item) {
        mNotificationId = item.downloadUrl.hashCode();
        mNotification.setLatestEventInfo(this.mContext, item.appName, "开始下载", this.mIntent);
        this.mNotificationManager.notify(mNotificationId, this.mNotification);
    }

    /*************************************************
     * on downloading
     *
     * @param item
     ***********************************************/
    @Override
    public void onProgress(AppDownloadInfo item) {
        // A completedSize of 512000 out of an appTotalSize of 1024000 gives 50. When appTotalSize
        // is -1 the result is negative, so the next check drops it and no progress text is shown.
        final int percent = (int) ((float) item.completedSize / item.appTotalSize * 100.0F);
        // Skips any value that is not at least one whole percent above the last one posted, so the
        // notification is updated at most once per percent.
        if (percent - mLastPercent < 1) {
            return;
        }
        if (percent > 100) {
            RmobLogUtils.d("Why AppDownloadInfo onProgress percent > 100  =。= " + percent);
            return;
        }
        mNotification.setLatestEventInfo(this.mContext, item.appName, String.format("已完成%d%%", percent), this.mIntent);
        this.mNotificationManager.notify(mNotificationId, this.mNotification);
        mLastPercent = percent;

        if (mLastPercent == 100) {
            RmobLogUtils.d("Download onProgress() = 100 ");
        }
    }

    /*************************************************
     * on download finished
     *
     * @param item
     ***********************************************/
    @Override
    public void onSuccess(AppDownloadInfo item) {
        mNotificationManager.cancel(mNotificationId);
        // 下载成功，安装应用
        final String filePath = String.format("%s/%s.apk", item.downloadPath, item.appSavedName);
        RmobLogUtils.d("Download onSuccess() filePath: " + filePath);
        // 安装应用
        Methods.installApplication(mContext, filePath);

    }

    /*************************************************
     * on failure
     *
     * @param item
     ***********************************************/
    @Override
    public void onFailed(AppDownloadInfo item) {
        //没有失败的原因
        RmobLogUtils.d("");
        // Reuses mNotificationId so the failure text replaces the progress notification rather
        // than adding a second one.
        mNotification.setLatestEventInfo(this.mContext, item.appName, "下载失败", this.mIntent);
        this.mNotificationManager.notify(mNotificationId, this.mNotification);
    }
}
