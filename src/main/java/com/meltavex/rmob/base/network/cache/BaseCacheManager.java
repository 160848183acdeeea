/*
 * Base for disk caches built on DiskLruCache. The constructor opens a directory named by dirName,
 * and subclasses implement store and read, while this class supplies key hashing, removal, size,
 * flush, close and delete. Keys pass through createCacheKey, so callers use any string and entries
 * are stored under its MD5 form. Every method here does nothing, or returns 0, when the cache
 * failed to open.
 */
package com.meltavex.rmob.base.network.cache;

import android.content.Context;
import android.graphics.Bitmap;

import com.jakewharton.disklrucache.DiskLruCache;
import com.meltavex.rmob.base.utils.FileHolderUtils;
import com.meltavex.rmob.base.utils.RmobApplicationUtil;
import com.meltavex.rmob.base.utils.RmobSecureKits;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 
 *         缓存管理基类
 * 
 */
public abstract class BaseCacheManager {
    protected DiskLruCache mImageDiskCache;

    /**
     * One value file per entry and a 10 MB total limit (10 × 1024 × 1024 bytes); DiskLruCache
     * evicts least recently used entries beyond it.
     */
    protected static final int CACHE_COUNT_PER_KEY = 1; // 每个key对应的值
    protected static final int CACHE_SIZE = 1024 * 1024 * 10; // 10M;

    protected static final int BUFFER_SIZE = 1024 * 8;

    public BaseCacheManager(Context context, String dirName) {
        File diskCacheDir = FileHolderUtils.getDiskCacheDir(context, dirName);
        // The app version becomes the cache version, so DiskLruCache discards the existing cache
        // after the app version changes.
        int applicationVersion = RmobApplicationUtil
                .getApplicationVersion(context);
        // If the cache can't be opened (no writable storage), mImageDiskCache stays null and the
        // methods below do nothing.
        try {
            mImageDiskCache = DiskLruCache.open(diskCacheDir,
                    applicationVersion, CACHE_COUNT_PER_KEY, CACHE_SIZE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据cacheKey与bitmap buffer添加bitmap缓存
     * 
     * @param cacheKey
     *            特定的key用以查找缓存
     * @param bitmap
     *            bitmap获取接口
     * @return 缓存的bitmap
     */
    public abstract Bitmap store(String cacheKey, InputStream bitmap);

    /**
     * 根据cacheKey获取缓存
     * 
     * @param cacheKey
     *            特定的key用以查找缓存
     * @return 缓存对象
     */
    public abstract Object read(String cacheKey);

    /**
     * 移除某项缓存
     * 
     * @param cacheKey
     *            特定的key用以查找缓存
     */
    public synchronized void remove(String cacheKey) {
        if (mImageDiskCache == null) {
            return;
        }
        // Hash first so the key matches the MD5 form that createCacheKey produces for storage.
        String key = createCacheKey(cacheKey);
        try {
            mImageDiskCache.remove(key);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据特定字符串构造cache key
     * 
     * @param cacheKey
     *            特定字符串
     * @return MD5 cacheKey
     */
    protected String createCacheKey(String cacheKey) {
        return RmobSecureKits.MD5.getMD5(cacheKey);
    }

    /**
     * 获取缓存大小
     * 
     * @return 缓存大小
     */
    public long getCacheSize() {
        if (mImageDiskCache == null) {
            return 0;
        }
        // Bytes currently stored.
        return mImageDiskCache.size();
    }

    /**
     * 将缓存刷新到disk
     */
    public void flush() {
        if (mImageDiskCache == null) {
            return;
        }
        try {
            mImageDiskCache.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭缓存
     */
    public void close() {
        // The isClosed check makes a second close call a no-op.
        if (mImageDiskCache != null && !mImageDiskCache.isClosed()) {
            try {
                mImageDiskCache.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 删除缓存
     */
    public void clear() {
        // delete() closes the cache and removes its directory, so this instance is unusable
        // afterwards; an empty cache (size 0) is left open.
        if (mImageDiskCache != null && mImageDiskCache.size() > 0) {
            try {
                mImageDiskCache.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
