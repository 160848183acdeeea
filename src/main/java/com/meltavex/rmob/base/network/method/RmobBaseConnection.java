/*
 * Runs network requests on a fixed pool of three threads and delivers the parsed response to each
 * request's own response object. request wraps an RmobRequest in a UrlRequest, submits it, and
 * records a weak reference to its Future so stopAllTask can cancel everything in flight. Each
 * UrlRequest calls the subclass's request method up to MAX_RETRY_TIME times and parses the stream
 * as JSON or XML by the request's resource type. If every try fails, it delivers a timeout error
 * object instead. Subclasses supply only request, which turns a URL, a GET or POST type and a
 * parameter map into a response stream.
 */
package com.meltavex.rmob.base.network.method;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.meltavex.rmob.base.data.JsonObject;
import com.meltavex.rmob.base.network.RmobRequest;
import com.meltavex.rmob.base.utils.RmobSdkInfo;
import com.meltavex.rmob.base.utils.RmobSecureKits;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 网络请求，抽象类，不同的请求方式有不同的实现
 * 
 */
public abstract class RmobBaseConnection {
	/**
	 * 最长的请求等待时间
	 */
	protected final int TIME_OUT = 3000;

	/**
	 * 最大请求线程数量
	 */
	protected final int MAX_THREAD_COUNT = 3;

	/**
	 * 请求失败尝试次数
	 */
	protected final int MAX_RETRY_TIME = 2;

	/**
	 * 线程池
	 */
	protected ExecutorService mService;

	protected Context mContext;

	/**
	 * 存储正在进行中的请求，实现请求中断
	 */
	protected List<WeakReference<Future<?>>> REQUEST_THREAD_LIST = new LinkedList<WeakReference<Future<?>>>();

	/**
	 * 构造方法，实例化线程池
	 */
	public RmobBaseConnection(Context context) {
		// Three workers bound how many requests run at once; further submissions wait in the
		// pool's queue.
		mService = Executors.newFixedThreadPool(MAX_THREAD_COUNT);
		mContext = context;
	}

	public void request(RmobRequest req) {
		UrlRequest request = new UrlRequest(req);
		Future<?> f = mService.submit(request);
		if (f != null) {
			// The reference is weak so a finished Future the pool no longer holds can be
			// collected; the list itself is emptied only by stopAllTask.
			WeakReference<Future<?>> sf = new WeakReference<Future<?>>(f);
			REQUEST_THREAD_LIST.add(sf);
		}
	}

	/**
	 * 关闭所有请求通道
	 * 
	 * @param mayInterruptIfRunning
	 */
	public void stopAllTask(boolean mayInterruptIfRunning) {
		// A queued task that is cancelled never runs, and a running one that is interrupted stops
		// in doRequest; neither calls back. The pool stays open, so new requests can still be
		// submitted afterwards.
		synchronized (REQUEST_THREAD_LIST) {
			int size = REQUEST_THREAD_LIST.size();
			for (int i = 0; i < size; i++) {
				WeakReference<Future<?>> sf = REQUEST_THREAD_LIST.get(i);
				Future<?> f = sf.get();
				if (f != null) {
					f.cancel(mayInterruptIfRunning);
				}
			}
			REQUEST_THREAD_LIST.clear();
		}

	}



    /**
     * 异步请求类
     */
    private class UrlRequest implements Runnable {

        private RmobRequest mRequest;
        /**
         * Counts failed tries; reaching MAX_RETRY_TIME is the only path to the error callback.
         */
        private int retryTimes = 0;

        public UrlRequest(RmobRequest request) {
            mRequest = request;
        }

        @Override
        public void run() {
            boolean success = false;
            // With MAX_RETRY_TIME at 2, a failure then a success leaves retryTimes at 1 with one
            // normal callback; two failures leave it at 2 and trigger the error object below.
            while (retryTimes < MAX_RETRY_TIME) {
                try {
                    // An IOException from the request or from reading or parsing the body counts
                    // as a failed try, so the whole request is sent again.
                    success = doRequest();

                } catch (IOException e) {
                    success = false;
                }
                if (success) {
                    break;
                }
                retryTimes++;
            }
            if (retryTimes == MAX_RETRY_TIME) {
                String errerMessage = "网络连接超时";
                JsonObject json = new JsonObject();
                json.put("error_code", -99);
                // Callers read "result"; a missing one reads as 0, which reports take as success.
                json.put("result", -99);
                json.put("error_msg", errerMessage);
                mRequest.getResponse().onReceive(json);
            }
        }

		private boolean doRequest() throws IOException {
			InputStream is = request(mRequest.getUrl(), mRequest.getRequestType(),
					mRequest.getData());
			// An interrupted thread means the task was cancelled; returning true ends the retry
			// loop without parsing or calling back.
			if (Thread.currentThread().isInterrupted()) {
				return true;
			}
			// No stream (a type that is neither GET nor POST) counts as a failed try.
			if (is == null) {
				return false;
			}

			// A resource type that is neither JSON nor XML leaves the stream unread and still
			// counts as success, so no callback is made.
			switch (mRequest.getResourceType()) {
			case RmobRequest.JSON:
				buildJsonResponse(is);
				break;
			case RmobRequest.XML:
				buildXmlResponse(is);
				break;
			}
			return true;
		}

		private void buildJsonResponse(InputStream is) throws IOException {
			JsonObject json = null;
			StringBuilder out = new StringBuilder();
			// Uses the platform default charset; lines are joined without separators before
			// parsing.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line = "";
			try {
				while ((line = reader.readLine()) != null) {
					out.append(line);
				}
			} finally {
				reader.close();
			}

			// An empty body is delivered as an empty JsonObject rather than treated as a failure.
			json = new JsonObject();
			if (!TextUtils.isEmpty(out.toString())) {
				try {
					json = new JsonObject(out.toString());
				} catch (JSONException e) {
					// 非明文JSON时按加密数据解密
					byte[] result = RmobSecureKits.DES.decrypt(RmobSecureKits.Base64.decode(out.toString()), RmobSdkInfo.KEY.getBytes());
					try {
						json = new JsonObject(new String(result));
					} catch (JSONException e1) {
						// An unreadable or cut-off answer is a failed try, not an empty success.
						throw new IOException(e1);
					}
				}
			}
			mRequest.getResponse().onReceive(json);
		}

		private void buildXmlResponse(InputStream is) {
			XmlPullParser parser = Xml.newPullParser();
			try {
				// Setup errors are only logged and the parser is delivered regardless; it pulls
				// from the stream as it is advanced, so the stream must stay open until the
				// response has finished with it.
				parser.setInput(is, "UTF-8");
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
			mRequest.getResponse().onReceive(parser);
		}
    }

	/**
	 * 为get方法拼接url
	 */
	protected String buildUrl(String url, Map<String, String> data) {
		String getUrl = url + "?";
		Iterator<Map.Entry<String, String>> iterator = data.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			getUrl += String.format("%s=%s&", entry.getKey(),
					URLEncoder.encode(entry.getValue()));
		}

		// Drops the trailing "&", or the lone "?" when there were no parameters.
		getUrl = getUrl.substring(0, getUrl.length() - 1);
		return getUrl;
	}

	/**
	 * 网络请求核心方法
	 * 
	 * @param url
	 *            请求地址
	 * @param type
	 *            请求方式(GET/POST)
	 * @param body
	 *            请求参数
	 * @return 网络请求返回的InputStream
	 */
	protected abstract InputStream request(String url, int type,
			Map<String, String> body) throws IOException;

}
