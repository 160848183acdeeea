/*
 * Receives the outcome of a listener-mode image load on the UI thread.
 */
package com.meltavex.rmob.base.network.image;

import android.graphics.Bitmap;

/**
 * 网络图片加载监听器
 */
public interface ImageLoadListener {
	public void loadSuccess(Bitmap bm);
	
	public void loadFailed(String errorMsg);
}
