/*
 * Static facade that turns ad SDK operations (config, banner and full-screen ad fetches, close and
 * event reports, gather config, images) into queued requests. Each public method builds a
 * parameter map, mostly through RmobDeviceInfo. A load helper then fetches the RmobHttpManager
 * singleton and calls doRequest, which replaces the parameters with an sid plus a DES-encrypted,
 * Base64-encoded JSON payload before queueing. Only the close report with mode false skips that
 * encryption. Image loads bypass all of this and go to SyncImageLoader.
 */
package com.meltavex.rmob.base.network;

import android.content.Context;
import android.widget.ImageView;

import com.meltavex.rmob.base.data.JsonObject;
import com.meltavex.rmob.base.network.image.ImageLoadListener;
import com.meltavex.rmob.base.network.image.SyncImageLoader;
import com.meltavex.rmob.base.utils.RmobDeviceInfo;
import com.meltavex.rmob.base.utils.RmobLogUtils;
import com.meltavex.rmob.base.utils.RmobSdkInfo;
import com.meltavex.rmob.base.utils.RmobSecureKits;

import java.util.HashMap;
import java.util.Map;

public class RmobServiceProvider {

    private static final String CONFIG_URL = "http://ads.example/prime/conf";
    private static final String BANNER_AD_URL = "http://ads.example/prime/getBanner";
    private static final String INTERSTITIAL_AD_URL = "http://ads.example/prime/getFull";
    private static final String CLOSE_REPORT_URL = "http://ads.example/prime/close";
    private static final String REPORT_URL = "http://ads.example/prime/active";
    private static final String GATHER_URL = "";

    /**
     * Action codes passed to buildReportParams for the two fixed report events; applicationReport
     * passes a caller-supplied action instead.
     */
    private static final int AD_WEBVIEW_LOADFINISH = 8;
    private static final int AD_FIRSTSHOW = 9;

    /** 网络请求管理器 **/
    private static RmobHttpManager mHttpManager = null;

    public static void requestBannerConfig(Context context, String pid,
            RmobResponse response) {
        Map<String, String> params = RmobDeviceInfo.buildBaseDeviceInfo(
                context, pid);
        loadJsonByGet(context, CONFIG_URL, params, response);
    }

    /**
     * Uses the same URL and parameters as requestBannerConfig, so the two calls differ only in the
     * callback they notify.
     */
    public static void requestInterstitialConfig(Context context, String pid,
            RmobResponse response) {
        Map<String, String> params = RmobDeviceInfo.buildBaseDeviceInfo(
                context, pid);
        loadJsonByGet(context, CONFIG_URL, params, response);
    }

    public static void requestBannerAd(Context context, String pid,
            RmobResponse response) {
        Map<String, String> params = RmobDeviceInfo.buildBaseDeviceInfo(
                context, pid);
        loadJsonByGet(context, BANNER_AD_URL, params, response);
    }

    /**
     * 请求全屏广告
     * 
     * @param context
     *            context
     * @param pid
     *            广告位ID
     * @param response
     *            请求结果的回调接口
     */
    public static void requestInterstitisalAd(Context context, String pid,
            RmobResponse response) {
        Map<String, String> params = RmobDeviceInfo.buildBaseDeviceInfo(
                context, pid);
        loadJsonByGet(context, INTERSTITIAL_AD_URL, params, response);
    }

    // 发送关闭广告请求
    public static void reportAdClose(Context context, String pid,
            RmobResponse response) {
        Map<String, String> params = RmobDeviceInfo.buildBaseDeviceInfo(
                context, pid);
        loadJsonByGet(context, CLOSE_REPORT_URL, params, response);
    }

    /**
     * 请求广告关闭
     * 
     * @param mode
     *            false 请求未加密，true 请求加密
     */
    public static void reportAdClose(Context context, String pid, String cid,
            boolean mode, RmobResponse response) {
        // Unlike the other reports, this builds its parameters with buildCloseReportParams and the
        // ad id cid. Mode true encrypts them through loadJsonByGet, and false attaches the map
        // unchanged.
        Map<String, String> params = RmobDeviceInfo.buildCloseReportParams(
                context, pid, cid);
        if (mode) {
            loadJsonByGet(context, CLOSE_REPORT_URL, params, response);
        } else {
            loadJsonByGetNoEncrypt(context, CLOSE_REPORT_URL, params, response);
        }
    }

    /**
     * 请求广告展示事件
     * 
     * @param context
     *            context
     * @param cid
     *            广告ID
     * @param pid
     *            广告位ID
     * @param mode
     *            模式
     * @param response
     *            请求结果的回调接口
     */
    public static void reportFirstShow(Context context, String cid, String pid,
            String mode, RmobResponse response) {
        RmobLogUtils.d("--- reportFirstShow ---");
        // buildReportParams takes mode, action, pid, appId, cid, an order different from this
        // method's own parameters, so check it when editing; the app id slot gets "" here.
        Map<String, String> params = RmobDeviceInfo.buildReportParams(context,
                mode, AD_FIRSTSHOW, pid, "", cid);
        loadJsonByGet(context, REPORT_URL, params, response);
    }

    /**
     * 请求广告网页载入完成
     * 
     * @param context
     *            context
     * @param cid
     *            广告ID
     * @param pid
     *            广告位ID
     * @param mode
     *            模式
     * @param response
     *            请求结果的回调接口
     */
    public static void reportWebViewLoadFinish(Context context, String cid,
            String pid, String mode, RmobResponse response) {
        RmobLogUtils.d("--- reportWebViewLoadFinish ---");
        Map<String, String> params = RmobDeviceInfo.buildReportParams(context,
                mode, AD_WEBVIEW_LOADFINISH, pid, "", cid);
        loadJsonByGet(context, REPORT_URL, params, response);
    }

    /**
     * 请求广告位本身的一些点击
     * 
     * @param action
     *            上报类型
     */
    public static void applicationReport(Context context, String appId,
            String cid, int action, String pid, String mode,
            RmobResponse response) {
        Map<String, String> params = RmobDeviceInfo.buildReportParams(context,
                mode, action, pid, appId, cid);
        loadJsonByGet(context, REPORT_URL, params, response);
    }

    // 配置信息
    public static void loadGatherConfig(Context context, RmobResponse response) {
        // Even this empty map goes through doRequest, so the request still carries sid and an
        // encrypted data field.
        Map<String, String> params = new HashMap<String, String>();
        loadJsonByGet(context, GATHER_URL, params, response);
    }

    public static void sendGatherInfo(Context context,
            Map<String, String> params, RmobResponse response) {
        loadJsonByPost(context, GATHER_URL, params, response);
    }

    // 获取XML
    public static void loadXmlByGet(Context context, String url,
            Map<String, String> params, RmobResponse response) {
        // The public XML loaders also go through doRequest, so XML requests are encrypted exactly
        // like JSON ones.
        if (mHttpManager == null) {
            mHttpManager = RmobHttpManager.getInstance(context);
        }
        doRequest(url, params, RmobRequest.XML, RmobHttpManager.GET, response);
    }

    public static void loadXmlByPost(Context context, String url,
            Map<String, String> params, RmobResponse response) {
        if (mHttpManager == null) {
            mHttpManager = RmobHttpManager.getInstance(context);
        }
        doRequest(url, params, RmobRequest.XML, RmobHttpManager.POST, response);
    }

    // 获取返回结果为JSON OBJECT的URL
    private static void loadJsonByGet(Context context, String url,
            Map<String, String> params, RmobResponse response) {
        if (mHttpManager == null) {
            mHttpManager = RmobHttpManager.getInstance(context);
        }
        doRequest(url, params, RmobRequest.JSON, RmobHttpManager.GET, response);
    }

    private static void loadJsonByGetNoEncrypt(Context context, String url,
            Map<String, String> params, RmobResponse response) {
        if (mHttpManager == null) {
            mHttpManager = RmobHttpManager.getInstance(context);
        }
        doRequestNoEncrypt(url, params, RmobRequest.JSON, RmobHttpManager.GET,
                response);
    }

    private static void loadJsonByPost(Context context, String url,
            Map<String, String> params, RmobResponse response) {
        if (mHttpManager == null) {
            mHttpManager = RmobHttpManager.getInstance(context);
        }
        doRequest(url, params, RmobRequest.JSON, RmobHttpManager.POST, response);
    }

    // 加载图片
    public static void loadImage(Context context, String url, ImageView iv) {
        // Images skip RmobHttpManager, so no connectivity check or parameter encryption applies to
        // them.
        SyncImageLoader syncImageLoader = SyncImageLoader.getInstance(context);
        syncImageLoader.loadImage(url, iv);
    }

    public static void loadImage(Context context, String url,
            ImageLoadListener iLoadListener) {
        SyncImageLoader syncImageLoader = SyncImageLoader.getInstance(context);
        syncImageLoader.loadImage(url, iLoadListener);
    }

    /**
     * 最终的请求
     * 
     * @param url
     *            请求地址
     * @param params
     *            请求的参数
     * @param resourceType
     *            请求的资源类型
     * @param requestType
     *            请求数据的方式 post/get
     * @param response
     *            请求结果的回调接口
     */
    private static void doRequest(String url, Map<String, String> params,
            int resourceType, int requestType, RmobResponse response) {
        // A null params map throws here, before any request is built.
        RmobLogUtils.d("doRequest params: " + params.toString());
        RmobRequest rmobReq = new RmobRequest();
        rmobReq.setUrl(url);
        rmobReq.setResponse(response);
        // 加密请求数据
        params = buildRequestParams(params);
        rmobReq.setData(params);
        rmobReq.setResourceType(resourceType);
        rmobReq.setRequestType(requestType);
        mHttpManager.addRequest(rmobReq);
    }

    private static Map<String, String> buildRequestParams(
            Map<String, String> params) {
        // Example: params {pid=p1} become the JSON text of that map, its bytes in the platform
        // default charset are DES-encrypted, and the Base64 of the cipher bytes is stored under
        // "data" beside "sid".
        Map<String, String> values = new HashMap<String, String>();
        values.put("sid", RmobSdkInfo.SID);
        byte[] encrypted = RmobSecureKits.DES.encrypt((new JsonObject(params)
                .toString()).getBytes());
        String base64Str = RmobSecureKits.Base64.encode(encrypted);
        values.put("data", base64Str);
        return values;
    }

    /**
     * Same steps as doRequest without buildRequestParams; the caller's map is attached directly.
     * Only reportAdClose with mode false reaches it.
     */
    private static void doRequestNoEncrypt(String url,
            Map<String, String> params, int resourceType, int requestType,
            RmobResponse response) {
        RmobLogUtils.d("doRequest params: " + params.toString());
        RmobRequest rmobReq = new RmobRequest();
        rmobReq.setUrl(url);
        rmobReq.setResponse(response);
        rmobReq.setData(params);
        rmobReq.setResourceType(resourceType);
        rmobReq.setRequestType(requestType);
        mHttpManager.addRequest(rmobReq);
    }
}
