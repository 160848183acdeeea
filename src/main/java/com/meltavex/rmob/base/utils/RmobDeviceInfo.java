/*
 * Gathers device facts into static fields and turns them into parameter maps for ad requests and
 * reports. buildMapForConfig fills the fields in two groups. The first group holds values that
 * rarely change: Android ID, screen size and density, serial, IMEI and a derived UUID. The second
 * holds values that do change: network type, MAC, operator and orientation. buildBaseDeviceInfo
 * refreshes both groups and copies the fields into a new HashMap, and buildReportParams and
 * buildCloseReportParams add report-specific keys on top. All state is static and shared by every
 * caller.
 */
package com.meltavex.rmob.base.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class RmobDeviceInfo {

    /**
     * 设备唯一标识号，由androidId、IMEI和SIM卡序列号生成
     */
    public static String mUUID = null;

    /**
     * 设备号 imei
     */
    public static String mIMEI = null;

    /**
     * mac地址
     */
    public static String mMacAddress = null;

    /**
     * 设备序列号sn
     */
    private static String mSerialNumber = null;

    /**
     * 设备屏幕宽（像素）
     */
    public static int mScreenPixelWidth = 0;

    /**
     * 设备屏幕高（像素）
     */
    public static int mScreenPixelHeight = 0;

    /**
     * 当前网络状态，1:WIFI 2:2G 3:3G 4:OTHER 默认未知
     */
    private static int mConnectType;

    /**
     * 当前网络运营商 1:CMCC 2:CUCC 3:CTL 4:OTHER
     */
    private static int mNetworkProvider;

    /**
     * 媒体号
     */
    public static String mAppId = null;

    /**
     * 测试号
     */
    public static String mAdMode = null;

    /**
     * 屏幕像素密度
     */
    public static float mDensity = 1.5f;

    /**
     * Read from secure settings and sent as androidid.
     */
    private static String mAndroidId;

    // 0:竖屏 1:横屏
    private static int orientation = 0;

    /**
     * Stays empty unless setUserAgent runs; it is sent URL-encoded as ua.
     */
    private static String sUserAgent = "";

    /**
     * A null context is logged and leaves every field unchanged.
     */
    public static void init(Context context) {
        if (context == null) {
            RmobLogUtils.w("context is null");
            return;
        }
        // 构造基础设备信息数据
        buildMapForConfig(context);
    }

    private static boolean hasBuildContant = false;

    public static void buildMapForConfig(Context context) {

        if (!hasBuildContant) {
            GatherContantDeviceInfo(context);
            hasBuildContant = false;
        }
        // The changing values are read again on every call.
        GatherVariableDeviceInfo(context);
    }

    /**
     * 获取手机设备基础数据
     * 
     * @param context
     */
    private static void GatherContantDeviceInfo(Context context) {

        mAndroidId = getAndroidId(context);
        // 获取屏幕的宽度和高度
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float density = dm.density; // 像素密度
        // A density that is not positive falls back to 1.5.
        mDensity = density > 0 ? density : 1.5f;
        mScreenPixelWidth = dm.widthPixels;
        mScreenPixelHeight = dm.heightPixels;
        // 获取设备序列号和IMEI
        mSerialNumber = getSerialNumber();
        // getIMEI may return null or an empty string. Either one is replaced by a fixed fallback
        // string, so the uniqid and deviceid keys are never empty.
        mIMEI = getIMEI(context);
        if (TextUtils.isEmpty(mIMEI)) {
            mIMEI = "000000000000000";
        }

        // 获取设备唯一标识号
        mUUID = getMyUUID(context);
    }

    /**
     * 获取手机设备实时变更数据
     * 
     * @param context
     */
    private static void GatherVariableDeviceInfo(Context context) {

        // 获取网络状态
        mConnectType = getNetworkType(context);

        // 获取当前终端mac地址
        mMacAddress = getMacAddress(context);

        // 获取网络运营商
        mNetworkProvider = getMobileOperator(context);

        // orientiation
        getOrientiationType(context);
    }

    /**
     * 获得mac地址
     * 
     * @param context
     * @return
     */
    public static String getMacAddress(Context context) {

        String macaddress = null;

        // Any exception while reading the Wi-Fi connection is swallowed and treated like having no
        // address.
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            WifiInfo info = wifi.getConnectionInfo();
            if (info != null) {
                macaddress = info.getMacAddress();
            }
        } catch (Exception e) {
        }

        // A missing address is replaced by a fixed fallback, and the result is upper-cased, so
        // aa:bb:cc:dd:ee:ff becomes AA:BB:CC:DD:EE:FF.
        if (TextUtils.isEmpty(macaddress)) {
            macaddress = "00:00:00:00:00:00";
        }

        // 全部大写
        macaddress = macaddress.toUpperCase();
        return macaddress;
    }

    /**
     * 获取设备的sn号..
     * 
     * @return
     */
    public static String getSerialNumber() {
        String serial = null;
        try {
            // Reads the ro.serialno system property through the hidden SystemProperties class by
            // reflection. The class object is passed as the receiver, which is ignored for a
            // static method. Any failure returns null, and that null later goes into the sn key.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serial = (String) get.invoke(c, "ro.serialno");
            RmobLogUtils.d(serial);
        } catch (Exception e) {
            RmobLogUtils.e(e.getMessage());
        }
        return serial;
    }

    /**
     * 获取设备IMEI号
     * 
     * @param context
     * @return
     */
    public static String getIMEI(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // Returns an empty string when there is no telephony service or reading the ID throws;
            // getDeviceId itself can also return null.
            if (null == telephonyManager) {
                return "";
            } else {
                return telephonyManager.getDeviceId();
            }
        } catch (Exception e) {
            Log.e("com.meltavex.rmob",
                    "没有android.permission.READ_PHONE_STATE权限");
        }
        return "";
    }

    /**
     * 获取AndroidID
     * 
     * @param context
     * @return
     */
    private static String getAndroidId(Context context) {
        // Can be null; buildBaseDeviceInfo sends it unchanged.
        return Settings.Secure.getString(context
                .getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static void setUserAgent(String userAgent) {
        sUserAgent = userAgent;
    }

    /**
     * 获取当前网络类型
     * 
     * @param context
     * @return
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        // No active network gives 4, and so does a type other than Wi-Fi or mobile. Wi-Fi gives 1,
        // and mobile networks go to the subtype mapping.
        if (activeNetwork == null) {
            return 4;
        }
        switch (activeNetwork.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return 1;
            case ConnectivityManager.TYPE_MOBILE:
                return getMobileNetworkType(activeNetwork.getSubtype());
            default:
                return 4;
        }
    }

    private static int getMobileNetworkType(int subtype) {
        // Only GPRS, EDGE and CDMA count as 2. Every other mobile subtype, including newer ones,
        // returns 3.
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
                // 2G
                return 2;
            default:
                // 其他移动网络按3G处理
                return 3;
        }
    }

    /**
     * 获取当前网络运营商名称
     * 
     * @param context
     * @return
     */
    public static int getMobileOperator(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // 返回 IMSI 当前的用户，即SIM卡
        String operator = telephonyManager.getSimOperator();
        // A missing SIM operator code gives 4.
        if (TextUtils.isEmpty(operator)) {
            return 4;
        }
        // Operator codes map to 1, 2 or 3 as listed on the mNetworkProvider field. For example,
        // 46002 gives 1, and any unlisted code gives 4.
        if (operator.equals("46000") || operator.equals("46002")) {
            // 中国移动
            return 1;
        } else if (operator.equals("46001")) {
            // 中国联通
            return 2;
        } else if (operator.equals("46003")) {
            // 中国电信
            return 3;
        }
        return 4;
    }

    private static void getOrientiationType(Context context) {

        // Any orientation that is not landscape, including undefined, counts as portrait (0).
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = 1;
        } else {
            orientation = 0;
        }
    }

    /**
     * 获取设备唯一标识号
     * 
     * @param context
     * @return
     */
    private static String getMyUUID(Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        String simSerial = null;
        try {
            simSerial = tm.getSimSerialNumber();
        } catch (SecurityException e) {
            // Without the phone-state permission the serial stays null, as getIMEI gives "".
        }
        // Concatenating with an empty string turns a null into the text "null", so hashCode is
        // never called on null.
        tmDevice = "" + getIMEI(context);
        tmSerial = "" + simSerial;
        androidId = "" + android.provider.Settings.Secure.getString(context
                .getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // The Android ID hash, widened to long, forms the high 64 bits. The low 64 bits OR the
        // IMEI hash shifted left by 32 with the SIM serial hash widened to long. The same three
        // inputs always give the same UUID string.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice
                .hashCode() << 32) | tmSerial.hashCode());
        return deviceUuid.toString();
    }

    /**
     * 构建向服务器请求广告信息,上报地址的设备基础信息数据构建
     * 
     * @param context
     * @return
     */
    public static Map<String, String> buildBaseDeviceInfo(Context context,
                                                          String adZoneID) {

        // Every field is refreshed first, so each map reflects the current network and
        // orientation.
        RmobDeviceInfo.buildMapForConfig(context);

        // A HashMap keeps null values, so unset fields stay in the map as null entries, such as sn
        // after a failed read.
        Map<String, String> tagList = new HashMap<String, String>();
        // put 数据到map里面..
        tagList.put("mac", RmobDeviceInfo.mMacAddress);

        // uniqid and deviceid both carry the IMEI or its fallback.
        tagList.put("uniqid", RmobDeviceInfo.mIMEI);
        tagList.put("deviceid", RmobDeviceInfo.mIMEI);

        tagList.put("sn", RmobDeviceInfo.mSerialNumber);

        tagList.put("androidid", RmobDeviceInfo.mAndroidId);
        tagList.put("model", Build.MODEL);
        tagList.put("brand", Build.MANUFACTURER);
        tagList.put("osVersion", "Android " + Build.VERSION.RELEASE);

        tagList.put("width", String.valueOf(RmobDeviceInfo.mScreenPixelWidth));
        tagList.put("height",
                String.valueOf(RmobDeviceInfo.mScreenPixelHeight));

        tagList.put("access_type", String.valueOf(RmobDeviceInfo.mConnectType));
        tagList.put("mobile_operator",
                String.valueOf(RmobDeviceInfo.mNetworkProvider));

        tagList.put("publisherid", RmobDeviceInfo.mAppId);
        tagList.put("adzoneid", adZoneID);
        // t is the current time in milliseconds, so two maps built at different moments differ
        // here.
        tagList.put("t", String.valueOf(System.currentTimeMillis()));
        // appVersion carries the SDK version string, not the host app's version.
        tagList.put("appVersion", RmobSdkInfo.SDK_VERSION);

        tagList.put("landscape", String.valueOf(orientation));
        // URLEncoder.encode without a charset uses the platform's default encoding.
        tagList.put("ua", URLEncoder.encode(sUserAgent));

        // 设置模式;
        tagList.put("dev_mode", RmobDeviceInfo.mAdMode);

        // 设置屏幕像素密度
        tagList.put("screen_scale", String.valueOf(mDensity));

        return tagList;
    }

    /**
     * 构建有关上报二次确认的params
     * 
     * @param context 上下文
     * @param mode 测试or线上包
     * @param reportType 上报类型（点击or曝光）
     * @param position 广告位id
     * @param appID 支持平台appId
     * @param adID 所要上报的广告id
     * 
     * @return
     */
    public static Map<String, String> buildReportParams(Context context,
                                                        String mode, int reportType, String position, String appID,
                                                        String adID) {

        // Starts from the full base map, then adds adid and repoType. It also replaces dev_mode
        // with the given mode, overwriting the mAdMode value.
        Map<String, String> tagList = buildBaseDeviceInfo(context, position);
        tagList.put("adid", adID);
        tagList.put("repoType", String.valueOf(reportType));
        tagList.put("dev_mode", mode);
        return tagList;
    }

    /**
     * 构造有关上报二次确认的params,其中adID为可空参数；
     * 
     * @param context
     * @param position
     * @param adID
     * @return
     */
    public static Map<String, String> buildCloseReportParams(Context context,
                                                             String position, String adID) {
        Map<String, String> tagList = buildBaseDeviceInfo(context, position);
        // adid is added only when non-empty, and dev_mode keeps the mAdMode value from the base
        // map.
        if (!TextUtils.isEmpty(adID)) {
            tagList.put("adid", adID);
        }
        return tagList;
    }
}
