/*
 * Process-wide entry point that starts one ImageLoadTask per load call, all sharing a single
 * ImageCache kept in the "image" cache directory.
 */
package com.meltavex.rmob.base.network.image;

import android.content.Context;
import android.widget.ImageView;

/**
 * 异步加载网络图片
 */
public class SyncImageLoader {
	private static final String IMAGE_DIR = "image";
	
	private static SyncImageLoader sInstance = null;
	
	private Context mContext;
	
	private ImageCache mImageCache;
	
	private ImageLoadTask mLoadTask;
	
	private SyncImageLoader(Context context){
		mContext = context;
		mImageCache = new ImageCache(context, IMAGE_DIR);
	}
	
	/**
	 * The first caller's context builds the instance; contexts passed on later calls are ignored.
	 */
	public static SyncImageLoader getInstance(Context context){
		if(sInstance == null){
			synchronized (SyncImageLoader.class) {
				if(sInstance == null){
					sInstance = new SyncImageLoader(context);
				}
			}
		}
		
		return sInstance;
	}
	
	public void loadImage(String url, ImageView iv){
		mLoadTask = new ImageLoadTask(mContext, iv, mImageCache);
		// Each call makes a fresh task because an AsyncTask can be executed only once; mLoadTask
		// keeps just the latest.
		mLoadTask.execute(url);
	}
	
	public void loadImage(String url, ImageLoadListener il){
		mLoadTask = new ImageLoadTask(mContext, mImageCache, il);
		mLoadTask.execute(url);
	}
}
