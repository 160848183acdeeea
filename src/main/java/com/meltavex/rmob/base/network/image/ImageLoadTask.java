/*
 * Downloads one image URL off the UI thread and delivers the bitmap either to an ImageView or to
 * an ImageLoadListener, depending on which constructor built the task. doInBackground picks the
 * HTTP stack by platform level. Both paths hand the response stream to ImageCache.store, which
 * saves it to disk and returns the bitmap decoded from that copy. The cache is not consulted
 * before downloading, so each run fetches the URL again. Any failure ends as a null result, which
 * onPostExecute turns into no change to the view or a loadFailed call.
 */
package com.meltavex.rmob.base.network.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 异步加载图片Task
 */
public class ImageLoadTask extends AsyncTask<String, Integer, Bitmap>{
	private Context mContext;
	
	private ImageLoadListener mListener;
	
	private ImageCache mImageCache;
	
	private ImageView mImageView;
	
	public ImageLoadTask(Context context, ImageView iv, ImageCache imageCache){
		mContext = context;
		mImageView = iv;
		mImageCache = imageCache;
	}

	public ImageLoadTask(Context context, ImageCache imageCache, ImageLoadListener il){
		mContext = context;
		mListener = il;
		mImageCache = imageCache;
	}

	/* (non-Javadoc)
	 * 简单处理网络图
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Bitmap doInBackground(String... params) {
		String url = params[0];
		Bitmap bm;
		// HttpURLConnection is used from API level 9 on; older levels fall back to Apache
		// HttpClient.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			bm = doHttpUrlConnection(url);
		} else {
			bm = doHttpClient(url);
		}
		return bm;
	}

	/**
	 * 2.3及以上HttpUrlConnection
	 */
	private Bitmap doHttpUrlConnection(String address){
		URL url = null;
		InputStream in = null;
		Bitmap bm = null;
		try {
			url = new URL(address);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.connect();
			in = con.getInputStream();
			// store both saves and decodes, so a bitmap comes back only after the whole body has
			// been written to disk; any IOException on the way ends in null.
			bm = mImageCache.store(address, in);
		} catch (MalformedURLException e) {
			bm = null;
		} catch (IOException e) {
			bm = null;
		}finally{
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return bm;
	}
	/**
	 * 2.3以下HttpClient
	 */
	private Bitmap doHttpClient(String address){
		Bitmap bm = null;
		HttpClient hc = new DefaultHttpClient();
		HttpGet hg = new HttpGet(address);
		try {
			HttpResponse hr = hc.execute(hg);
			// Only a 200 response is cached; any other status leaves the result null.
			if(hr.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				HttpEntity he = hr.getEntity();
				InputStream in = he.getContent();
				bm = mImageCache.store(address, in);
			}
		} catch (IOException e) {
			bm = null;
		} finally {
			// Releases the connection, and the content stream with it.
			hc.getConnectionManager().shutdown();
		}

		return bm;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Bitmap result) {
		// In view mode a failed load leaves the view's current image in place. Listener mode
		// reports both outcomes, and with neither set the result is dropped.
		if(mImageView != null){
			if(result != null){
				mImageView.setImageBitmap(result);
			}
		}else if(mListener != null){
			if(result == null){
				mListener.loadFailed("图片获取失败");
			}else{
				mListener.loadSuccess(result);
			}
		}
	}
}
