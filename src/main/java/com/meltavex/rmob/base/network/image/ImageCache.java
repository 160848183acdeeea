/*
 * Keeps downloaded images in two tiers: a disk cache inherited from BaseCacheManager and an
 * in-memory map of soft references. store copies a network stream into the disk entry for the
 * URL's key, drops any memory entry, then calls read. So every bitmap it returns is decoded from
 * the disk copy and then held in memory. read looks in memory first and falls back to disk when
 * the entry is absent or its bitmap was reclaimed. Both methods are synchronized on the instance,
 * and store calls read while holding the lock.
 */
package com.meltavex.rmob.base.network.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.meltavex.rmob.base.network.cache.BaseCacheManager;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 图片文件缓存,LruCache
 */
public class ImageCache extends BaseCacheManager{
	/**
	 * Keys come from createCacheKey; values are soft, so the system may clear a bitmap under
	 * memory pressure while its key stays in the map.
	 */
	private Map<String, SoftReference<Bitmap>> mImageMemoryCache;

	public ImageCache(Context context, String dirName) {
		super(context, dirName);
		mImageMemoryCache = new HashMap<String, SoftReference<Bitmap>>();
	}
	/* (non-Javadoc)
	 * @see com.meltavex.rmob.base.network.cache.BaseCacheManager#store(java.lang.String, java.io.InputStream)
	 */
	@Override
	public synchronized Bitmap store(String url, InputStream src) {
		BufferedInputStream bin = null;
		BufferedOutputStream bout = null;
		String key = createCacheKey(url);
		OutputStream out = null;
		DiskLruCache.Editor editor = null;
		// Without a disk cache nothing is stored and the caller gets null.
		if(mImageDiskCache == null){
			return null;
		}
		try {
			//取得DiskLruCache的输出流,用于磁盘写入
			editor = mImageDiskCache.edit(key);
			// Value index 0 is the same slot that read later opens with getInputStream(0).
			out = editor.newOutputStream(0);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if(out == null){
			return null;
		}
		bin = new BufferedInputStream(src, BUFFER_SIZE);
		bout = new BufferedOutputStream(out, BUFFER_SIZE);

		int b;
		try{
			// Copies one byte at a time; the buffered wrappers keep this from reaching the
			// underlying streams per byte.
			while((b = bin.read()) != -1){
				bout.write(b);
			}
		}catch (IOException e){
			e.printStackTrace();
		}finally{
			try {
				if(bin != null) bin.close();
				if(bout != null) bout.close();
				// The commit comes after the output stream is closed, since the entry is written
				// through that stream.
				editor.commit();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		//取得图片bitmap,用于内存缓存写入: decoded from the stored copy, since copying reads the stream
		mImageMemoryCache.remove(key);
		return read(url);
	}



	/* (non-Javadoc)
	 * @see com.meltavex.rmob.base.network.cache.BaseCacheManager#read(java.lang.String)
	 */
	@Override
	public synchronized Bitmap read(String url) {

		String key = createCacheKey(url);
		Bitmap bm = null;
		if(mImageMemoryCache.containsKey(key)){
			// A cleared soft reference yields null here, which sends the lookup on to disk.
			bm = mImageMemoryCache.get(key).get();
		}
		if(bm == null && mImageDiskCache != null){
			try {
				DiskLruCache.Snapshot snapshot = mImageDiskCache.get(key);
				if(snapshot != null){
					InputStream ins = snapshot.getInputStream(0);
					// decodeStream returns null for data that is not an image, and then nothing is
					// put in memory.
					bm = BitmapFactory.decodeStream(ins);
					snapshot.close();
				}
			} catch (IOException e) {
				/* Ignore */
			}finally{
				if(bm != null){
					SoftReference<Bitmap> smr = new SoftReference<Bitmap>(bm);
					mImageMemoryCache.put(key, smr);
				}
			}
		}
		return bm;
	}
}
