/*
 * Reads facts about the host app and the device through PackageManager and ActivityManager. It can
 * tell whether required permissions are granted, and read the version code, package name and
 * label, and the debuggable flag. It can also list the top-activity packages of running tasks and
 * build a JSON list of installed package names. Failed lookups return defaults instead of
 * throwing: 1 for the version, an empty string for names, and false for debuggable.
 */
package com.meltavex.rmob.base.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * application运行环境基本信息
 * 
 * 
 */
public class RmobApplicationUtil {

    public static final String APP_NAME = "com.meltavex.rmob";

    /**
     * getRunningTasks() 最大获取集合数目
     * 
     */
    public static final int MAX_TASK_NUM = 20;

    /**
     * 判断程序相关权限
     * 
     * @param context
     * @param permissionList 权限名数组
     * @return true 所填权限已覆盖所有目标权限， false反之
     */
    public static boolean checkApplictionPermissions(Context context,
            String[] permissionList) {

        // A null context fails the check at once.
        if (context == null) {
            return false;
        }

        String pkgName = context.getApplicationInfo().packageName;
        PackageManager pm = context.getPackageManager();
        boolean isPermissionsCheckPass = true;
        // Every permission is checked instead of stopping at the first miss, so each missing one
        // gets logged. A single denial makes the result false.
        for (String permission : permissionList) {
            int i = pm.
                    checkPermission(permission, pkgName);
            if (i == PackageManager.PERMISSION_DENIED) {
                Log.e("com.meltavex.rmob",
                        String.format("必须添加%s权限", permission));
                isPermissionsCheckPass = false;
            }
        }
        return isPermissionsCheckPass;
    }

    /**
     * 获取程序当前版本
     * 
     * @param context
     * @return
     */
    public static int getApplicationVersion(Context context) {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        // Stays 1 if the package lookup fails.
        int versionCode = 1;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 获取程序包名
     * 
     * @param context
     * @return
     */
    public static String getPackageName(Context context) {
        String pkgName = "";
        PackageInfo packInfo;
        try {
            // Looks up the app's own package, so on success the result matches
            // context.getPackageName(); any exception leaves the empty string.
            packInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            pkgName = packInfo.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pkgName;
    }

    /**
     * 获取程序名称
     * 
     * @param context
     * @return
     */
    public static String getApplicationName(Context context) {
        String appName = "";
        PackageInfo packInfo;
        try {
            PackageManager pm = context.getPackageManager();
            packInfo = pm.getPackageInfo(context.getPackageName(), 0);
            // Returns the label the system shows for the app; any exception leaves the empty
            // string.
            appName = pm.getApplicationLabel(packInfo.applicationInfo).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appName;
    }

    /**
     * 获取运行中任务的顶部Activity所属包名列表
     * 
     * @param context
     * @return 运行中的包名列表
     */
    public static List<String> getRunningTaskList(Context context) {
        List<String> taskPackageNames = new ArrayList<String>();
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Fetches at most 20 tasks and adds one entry per task, so a package with several tasks
        // appears several times.
        List<ActivityManager.RunningTaskInfo> taskList = activityManager
                .getRunningTasks(MAX_TASK_NUM);
        for (ActivityManager.RunningTaskInfo runningTaskInfo : taskList) {
            taskPackageNames.add(runningTaskInfo.topActivity.getPackageName());
        }
        return taskPackageNames;
    }

    public static String getDeviceAppInfo(Context context) {
        JSONArray appInfoJsonArray = new JSONArray();
        PackageManager pm = context.getPackageManager();
        // Flag 0 returns basic info for each installed package visible to the app.
        List<PackageInfo> infoList = pm.getInstalledPackages(0);
        for (PackageInfo info : infoList) {
            JSONObject singleAppJson = new JSONObject();
            String pkg_name = info.applicationInfo.packageName;
            // Entries with an empty package name are skipped.
            if (TextUtils.isEmpty(pkg_name)) {
                continue;
            }
            try {
                singleAppJson.put("pkg_name", pkg_name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Builds an array like [{"pkg_name":"a.b"},{"pkg_name":"c.d"}]. An object whose put
            // failed is still added, empty.
            appInfoJsonArray.put(singleAppJson);
        }
        return appInfoJsonArray.toString();
    }

    /**
     * 判断app的debug模式
     * 
     * @param context
     * @return
     */
    public static boolean isApplicationDebugable(Context context) {
        String packageName = getPackageName(context);
        boolean debug = false;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(
                    packageName, PackageManager.GET_ACTIVITIES);
            if (pinfo != null) {
                ApplicationInfo appInfo = pinfo.applicationInfo;
                // Tests the debuggable bit in the application flags; the result stays false if the
                // package cannot be found.
                debug = (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return debug;
    }
}
