/*
 * Picks one directory for downloaded APKs when it is constructed, and maps each download to a file
 * in it named after its saved name plus ".apk". The constructor calls isSdCardUsable and then
 * storeExternal or storeInterior, which set mDownloadPath; every later method reads that field and
 * nothing changes it afterwards. createApkFile replaces any existing file and can preallocate its
 * length. getDownloadPath exposes the same directory, so callers can rebuild a file's path as
 * "dir/name.apk".
 */
package com.meltavex.rmob.base.network.download;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.meltavex.rmob.base.network.download.model.AppDownloadInfo;
import com.meltavex.rmob.base.utils.RmobLogUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * APK 管理类 
 * 可创建新APK 获取已有的APK
 * 
 */

public class ApkFileHolder {

    /**
     * API level compared with Build.VERSION.SDK_INT; at or above it the framework's external files
     * directory is used, below it the path is built by hand.
     */
    private static final int MIN_VERSION = 8;

    private Context mContext;
    private File mDownloadPath;
    /***********************************************
     * 构造方法
     ***********************************************/
    public ApkFileHolder(Context context) {
        mContext = context;
        // Only a read-write mount counts as usable; a read-only or missing card falls back to the
        // internal cache directory.
        if (isSdCardUsable()) {
            storeExternal();
        } else {
            storeInterior();
        }
    }

    /***********************************************
     * 判断sd卡是否可用
     *
     * @return true为sd卡已安装，false 为不可用
     ***********************************************/
    private boolean isSdCardUsable() {
        boolean usableFlag = false;
        String sdStatus = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdStatus)) {
            usableFlag = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdStatus)) {
            RmobLogUtils.d("sd卡只读");
        } else {
            RmobLogUtils.d("sd卡未知错误");
        }
        return usableFlag;
    }

    /***********************************************
     APK放置于外存储空间

     SDK 8 及以上使用getExternalFilesDir, 以下版本手动拼接路径.
     ***********************************************/
    private void storeExternal() {
        if (Build.VERSION.SDK_INT >= MIN_VERSION) {
            mDownloadPath = mContext.getExternalFilesDir(null);
        } else {
            //2.2以下版本使用, 该路径等价于mContext.getExternalCacheDir();
            mDownloadPath =
                    new File(Environment.getExternalStorageDirectory(),
                            File.separator + "Android" + File.separator + "data" + File.separator + mContext.getPackageName() + File.separator + "cache" + File.separator);
        }
    }

    /***********************************************
     * 安装于内存 - 完整形式: /data/data/packagename/cache/
     ***********************************************/
    private void storeInterior() {
        mDownloadPath = mContext.getCacheDir();
    }

    /***********************************************
     * 返回下载信息对应的APK文件
     *
     * @param item
     * @return File, item为空时返回null
     ***********************************************/
    public File getApkFile(AppDownloadInfo item) {
        if (item == null) {
            return null;
        }
        return getTempFile(item.appSavedName);

    }

    /***********************************************
     * 获取临时文件
     *
     * @param fileName
     * @return 下载目录下的 fileName.apk
     ***********************************************/
    private File getTempFile(String fileName) {
        // A fileName of "game" gives <download dir>/game.apk.
        return new File(mDownloadPath, fileName + ".apk");
    }

    /***********************************************
     * 创建文件
     *
     * @param apkFile
     * @param length
     ***********************************************/
    public boolean createApkFile(File apkFile, long length) throws IOException {

        // An existing file is removed first so that createNewFile below can succeed and the new
        // file starts from nothing.
        if (apkFile.exists()) {
            //删除原文件
            deleteApk(apkFile);
        }
        // If createNewFile cannot create the file, no length is set and false is returned. A
        // length of 0 or less leaves an empty file; a length such as 1048576 grows the file to
        // that size before any data is written.
        if (apkFile.createNewFile()) {
            if (length > 0) {
                RandomAccessFile f = new RandomAccessFile(apkFile, "rwd");
                try {
                    f.setLength(length);
                } finally {
                    f.close();
                }
            }
            return true;
        }
        return false;
    }

    /***********************************************
     * 删除APK文件
     *
     * @param apkFile APK文件
     ***********************************************/
    private void deleteApk(File apkFile) {
        if (apkFile != null) {
            apkFile.delete();
        }
    }

    /***********************************************
     * 获取APK的下载路径
     *
     * @return 下载目录的绝对路径
     ***********************************************/
    public String getDownloadPath() {
        // DownloadManager copies this into AppDownloadInfo.downloadPath, and listeners join it
        // with appSavedName as "%s/%s.apk", which is the same file getTempFile names.
        return mDownloadPath.getAbsolutePath();
    }
}
