/*
 * Resolves a named subdirectory of the app's cache for SDK files; the returned File is only a
 * path, and nothing here creates the directory.
 */
package com.meltavex.rmob.base.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileHolderUtils {

    /**
     * 外部存储已挂载时使用外部缓存目录，否则使用内部缓存目录
     */
    public static File getDiskCacheDir(Context context, String dirName) {
        File cacheDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cacheDir = context.getExternalCacheDir();
        }
        // getExternalCacheDir can return null even when storage reports mounted, so the internal
        // cache covers that case too.
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        return new File(cacheDir, dirName);
    }
}
