/*
 * Runs APK downloads as background tasks and reports each one to a RmobDownloadListener. download
 * ignores an ad id already in mRequestIdList; otherwise it records the id and startDownload
 * submits a task through AdManager. That task calls downloadProcess up to three times, and on
 * success reads the package name from the saved archive and sends a download report.
 * downloadProcess streams the HTTP body into the file that ApkFileHolder names, updating
 * item.completedSize and calling onProgress after each read, and counts the download as good only
 * when completedSize equals appTotalSize. Every task shares mRequestIdList, and an id is removed
 * from it when its task ends or a try fails.
 */
package com.meltavex.rmob.base.network.download;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.meltavex.rmob.base.manager.AdManager;
import com.meltavex.rmob.base.monitor.report.AppStatusReport;
import com.meltavex.rmob.base.network.download.model.AppDownloadInfo;
import com.meltavex.rmob.base.service.ServiceTaskExecutor;
import com.meltavex.rmob.base.utils.RmobLogUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * 下载管理类
 * 封装实现文件下载的逻辑
 */

public class DownloadManager {

    /** 连接超时时间 10 秒*/
    private static final int TIMEOUT = 10 * 1000;
    /** 读取缓存 */
    private static final int BUFFER_SIZE = 1024 * 4;
    /**
     * Buffer size of the BufferedOutputStream wrapped around the file stream.
     */
    private static final int FILE_SIZE = 1024 * 16;
    /**
     * Total attempts per task, counting the first one.
     */
    private static final int DOWNLOAD_TRY_TIMES = 3;
    /** 下载失败后重试的间隔时间 */
    private static final int TRYING_INTERVAL = 1000;

    private Context mContext;
    private static DownloadManager sInstance;
    private ArrayList<String> mRequestIdList;

    private ApkFileHolder mApkHolder;

    private DownloadManager(Context context) {
        mContext = context;
        mRequestIdList = new ArrayList<String>();
        mApkHolder = new ApkFileHolder(context);
    }
    /**
     * Returns null for a null context. Otherwise the first call builds the instance with its
     * context, and later calls return that instance whatever context they pass.
     */
    public static DownloadManager getInstance(Context context) {
        if (context == null) {
            RmobLogUtils.d("context为空");
            return null;
        }
        if (sInstance == null) {
            synchronized (DownloadManager.class) {
                if (sInstance == null) {
                    sInstance = new DownloadManager(context);
                }
            }
        }
        return sInstance;
    }

    /***********************************************
     * download.
     *
     * @param item The information of downloading resource.
     * @param listener Parameter of listener.
     ***********************************************/
    public void download(AppDownloadInfo item, RmobDownloadListener listener) {
        // Keyed by adId, so a second request for an ad whose task has not ended is dropped without
        // any listener call.
        if (mRequestIdList.contains(item.adId)) {
            RmobLogUtils.d("正在下载");
            return;
        }
        RmobLogUtils.d("mRequestIdList.add(item.adId) " + item.adId);
        mRequestIdList.add(item.adId);
        startDownload(item, listener);
    }

    /***********************************************
     * 提交任务
     *
     * @param item
     ***********************************************/
    private void startDownload(AppDownloadInfo item, RmobDownloadListener listener) {
        ServiceTaskExecutor task = new ServiceTaskExecutor() {
            @Override
            public void execTask() {
                //准备下载的提示，弹出Notification
                listener.onStart(item);
                int tryTime = 0;
                // Every failed try is followed by a one-second sleep, the third one included,
                // after which the loop ends with no further listener calls beyond those
                // downloadProcess has already made.
                while (tryTime < DOWNLOAD_TRY_TIMES) {
                    if (downloadProcess(item, listener)) {
                        RmobLogUtils.d("----- download Success ----- ");
                        RmobLogUtils.d("adManager.getInstance(mContext).getAd_positionId() : " + AdManager
                                .getInstance(mContext).getAdPositionId());
                        String pkgName = "";
                        final String filePath = String.format("%s/%s.apk", item.downloadPath, item.appSavedName);
                        // The path is rebuilt from downloadPath, which downloadProcess set on
                        // success, and appSavedName. If the archive cannot be parsed, appName is
                        // reported in place of a package name.
                        PackageInfo info = mContext.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
                        if (info != null) {
                            pkgName = info.applicationInfo.packageName;
                            RmobLogUtils.d("Download PackageName is ->" + pkgName);
                        } else {
                            RmobLogUtils.d("pkgName = item.appName");
                            pkgName = item.appName;
                        }
                        /** 上报 */
                        AppStatusReport.getInstance(mContext).
                                reportDownload(AdManager.getInstance(mContext).getAdPositionId()
                                        , item.adId, item.appId, pkgName);
                        break;
                    } else {
                        tryTime++;
                        try {
                            Thread.sleep(TRYING_INTERVAL);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                RmobLogUtils.d(  "-----------Download adId------------ " + item.adId );
                //任务执行完毕后移除出列表.
                mRequestIdList.remove(item.adId);
            }
        }; //任务
        AdManager.getInstance(mContext).submitTask( task);
    }

    /***********************************************
     * real download process
     *
     * @param item
     * @param listener this download's own listener; downloads run side by side, so none is shared
     ***********************************************/
    private boolean downloadProcess(AppDownloadInfo item, RmobDownloadListener listener) {
        // 下载是否成功
        boolean isSuccess = false;
        long completeSize = 0L;
        long totalSize = item.appTotalSize;
        HttpURLConnection connection = null;

        //connection
        try {
            URL url = new URL(item.downloadUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("GET");

            //what if appSize<=0
            if (totalSize <= 0) {
                totalSize = connection.getContentLength();
                item.appTotalSize = totalSize;
                RmobLogUtils.d("AppDownloadInfo.appTotalSize " + item.appTotalSize);
            }
        } catch (Exception e) {
            RmobLogUtils.d("DownloadProcess Connection Exception ");
            if (connection != null) {
                connection.disconnect();
            }
            listener.onFailed(item);
            //有异常抛出，移除出列表.
            mRequestIdList.remove(item.adId);
            return isSuccess;
        }

        InputStream inputStream = null;
        BufferedOutputStream bos = null;

        File tempFile = mApkHolder.getApkFile(item);
        //如果apk存在, 重新生成.
        if (tempFile.exists()) {
            tempFile.delete();
        }
        try {

            inputStream = connection.getInputStream();
            FileOutputStream fos = new FileOutputStream(tempFile, true);
            bos = new BufferedOutputStream(fos, FILE_SIZE);
            byte[] temp = new byte[BUFFER_SIZE];
            int len = -1;
            // Each read of up to 4096 bytes goes straight to fos, adds to completedSize and calls
            // onProgress.
            while ((len = inputStream.read(temp)) != -1) {
                fos.write(temp, 0, len);
                completeSize += len;
                item.completedSize = completeSize;
                listener.onProgress(item);
            }
            // Without a Content-Length (chunked) the size is known only once all is read.
            if (item.appTotalSize < 0) {
                item.appTotalSize = completeSize;
            }
        } catch (IOException e) {
            RmobLogUtils.d("------ DownloadProcess() IOException ------ " );
            //IOException异常等，有客户端断网的情况，AppDownloadInfo的AppTotalSize和CompletedSize不相等，因此调用下载失败接口
            listener.onFailed(item);
        } finally {
            // Disconnects before closing the streams, and each close is attempted even if the
            // other one throws.
            if (connection != null) {
                connection.disconnect();
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        //AppTotalSize 和completeSize 相等视为下载成功
        if (item.appTotalSize == item.completedSize) {
            // Set only on success; startDownload and the listener's onSuccess build the file path
            // from it.
            item.downloadPath = mApkHolder.getDownloadPath();
            listener.onSuccess(item);
            isSuccess = true;
        } else {
            RmobLogUtils.d("Download Apk Failed --------- item.appTotalSize != item.completedSize");
            // The id is also removed on failure here, while startDownload keeps retrying as long
            // as tries remain.
            mRequestIdList.remove(item.adId);
            listener.onFailed(item);
        }
        return isSuccess;
    }

}
