/*
 * Holds one app download's request data and progress; DownloadManager fills in appTotalSize,
 * completedSize and downloadPath as the transfer runs.
 */
package com.meltavex.rmob.base.network.download.model;

/**
 * Download Info of App Bean
 */

public class AppDownloadInfo {
    //web
    /** app's download url */
    public String downloadUrl;
    public String adId;
    public String appId;
    public String appName;
    public String packageName;
    //app
    public long appTotalSize;
    public String positionId;
    public long completedSize;
    public String downloadPath;
    public String appSavedName;
}
