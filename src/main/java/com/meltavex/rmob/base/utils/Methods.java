/*
 * Static helpers used across the SDK. They cover dp and sp to pixel conversion with a cached
 * display density, connectivity checks, and launching the dialer or the package installer. They
 * also read application meta-data and asset files, and list running services and the packages of
 * running processes. Each method works on the Context passed in, and the cached density is the
 * only state kept between calls.
 */
package com.meltavex.rmob.base.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Methods {

    /**
     * Added before the cast to int so that positive results round to the nearest pixel instead of
     * always rounding down.
     */
    private static final float ROUND_NUMBER = 0.5f;

    /**
     * 屏幕像素密度scale
     */
    private static float scale = -1;

    public static int dp2px(Context context, int dp) {
        // The density is read once from the first context and reused on every later call; -1 marks
        // it as not read yet. Example: density 1.5 and dp 3 give (int)(4.5 + 0.5) = 5.
        if (scale == -1) {
            scale = context.getResources().getDisplayMetrics().density;
        }
        return (int) (dp * scale + ROUND_NUMBER);
    }

    public static int sp2px(Context context, int sp) {
        // Uses the same cached display density as dp2px. Example: sp 10 at density 2.0 gives
        // (int)(20 + 0.5) = 20.
        if (scale == -1) {
            scale = context.getResources().getDisplayMetrics().density;
        }
        return (int) (sp * scale + ROUND_NUMBER);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when there is no connectivity service, no active network, or an active
        // network that is not fully connected.
        if (connectivityManager != null) {

            NetworkInfo net = connectivityManager.getActiveNetworkInfo();
            // 是否已经连接并可用
            if (net != null && net.isConnected()
                    && net.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断当前是否为wifi模式
     * 
     * @param ctx
     * @return
     */

    public static boolean isWifi(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

        // True only when the active network is of Wi-Fi type; a mobile network or no network gives
        // false.
        return ((activeNetInfo != null) && (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI));

    }

    /**
     * 启动通话
     * 
     * @param context
     * @param phoneNumber 需要拨打的电话
     */
    public static void makeCall(Context context, String phoneNumber) {
        if (context == null) {
            RmobLogUtils.w("context is null");
            return;
        }
        // ACTION_DIAL opens the dialer with the number already entered; it does not place the
        // call.
        Intent intentTelephony = new Intent(Intent.ACTION_DIAL,
                Uri.parse("tel:" + phoneNumber));
        // NEW_TASK is required because the context passed in may not be an Activity.
        intentTelephony.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intentTelephony);
        } catch (Exception e) {
            // Any failure to start the dialer, such as no app handling the intent, shows a short
            // toast instead of throwing.
            Toast.makeText(context, "电话不可用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 以字符串形式获取Application标签中预设数据
     * 
     * @param context
     * @param key 需要获取的键名
     * @return 预设数据字符串,如果为null，则需使用者自行转为其他形式
     */
    public static String getAppLicationMetaData(Context context, String key) {
        ApplicationInfo appInfo = null;
        String obj = null;
        // Going through the application context reads the package-level meta-data, whichever
        // context was passed.
        Context applicationContext = context.getApplicationContext();
        try {
            appInfo = applicationContext.getPackageManager()
                    .getApplicationInfo(applicationContext.getPackageName(),
                            PackageManager.GET_META_DATA);

            // 取容错
            if (appInfo != null && appInfo.metaData != null) {
                // String.valueOf picks the Object overload here. A missing key therefore becomes
                // the text "null", and numbers or booleans become their text form. The method
                // returns real null only when the meta-data block is absent or the lookup throws.
                obj = String.valueOf(appInfo.metaData.get(key));
            } else {
                Log.e("com.meltavex.rmob",
                        "数据标签未正确设置，应放到applaction下");
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public static void installApplication(Context context, String path) {

        Intent intent = new Intent(Intent.ACTION_VIEW);

        File file = new File(path);
        if (null == file) {
            return;
        }
        // The file URI together with the package-archive MIME type opens the system installer for
        // that file.
        intent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        // 加上flag
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    public static boolean isServiceRunning(Context context, String service) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = activityManager
                .getRunningServices(30);
        for (ActivityManager.RunningServiceInfo info : services) {
            if (info.service.getClassName().equals(service)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 读取assets文件夹下的静态文件
     * 
     * @param context
     * @param fileName
     * @return
     */
    public static InputStream readResourceFromAssets(Context context, String fileName) {
        AssetManager assetsMgr = context.getResources().getAssets();
        InputStream is = null;
        // On success the caller owns the returned stream and must close it; if the asset cannot be
        // opened, the error is logged and null is returned.
        try {
            is = assetsMgr.open(fileName);
            return is;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("com.meltavex.rmob", " Read assets images error "
                    + e.getMessage());
        }
        return null;
    }

    // 获取正在运行的进程中的所有应用包名（排除system和com.android.phone进程）
    public static ArrayList<String> getRunningProcessPkgName(Context context) {
        ArrayList<String> list = new ArrayList<String>();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> run = am.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo ra : run) {
            // Processes named exactly system or com.android.phone are skipped.
            if (ra.processName.equals("system")
                    || ra.processName.equals("com.android.phone")) {
                continue;
            }
            String[] pkgNameList = ra.pkgList;  // 获得运行在该进程的所有应用程序包

            // A package loaded in several processes is added once per process, so the list can
            // hold duplicates.
            for (int i = 0; i < pkgNameList.length; i++) {
                String pkgName = pkgNameList[i];
                list.add(pkgName);
            }
        }
        return list;
    }

    // 判断目标apk是否运行
    public static boolean isApkRunning(Context context, String pkgName) {
        // A null context or an empty package name gives false without querying the system.
        if (context != null && !TextUtils.isEmpty(pkgName)) {
            ArrayList<String> runList = getRunningProcessPkgName(context);

            // The match is by exact package name against the packages of all running processes.
            if (runList.contains(pkgName)) {
                return true;
            }
            return false;
        }
        return false;
    }

}
