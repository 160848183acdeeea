package com.meltavex.rmob.base.network.download;

import com.meltavex.rmob.base.network.download.model.AppDownloadInfo;

/**
 * app 的下载回调
 */

public interface RmobDownloadListener {
    /** 开始下载 */
    public void onStart(AppDownloadInfo item);
    /** 下载中 */
    public void onProgress(AppDownloadInfo item);
    /** 下载成功 */
    public void onSuccess(AppDownloadInfo item);
    /** 下载失败 */
    public void onFailed(AppDownloadInfo item);
}
