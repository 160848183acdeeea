/*
 * Static SDK settings: the version string sent as appVersion, a debug flag, two mutable string
 * settings and the ad slot types.
 */
package com.meltavex.rmob.base.utils;

public class RmobSdkInfo {

	// Sdk版本号
	public static final String SDK_VERSION = "Rmob 2.0.1";

	// 调试模式设置
	public static final Boolean DEBUGMODE = false;

	public static String KEY = "YOUR_KEY";
	public static String SID = "YOUR_SID";
	public static boolean SDK4MONGO = true;

	// 广告位类型
	public static enum RmobAdType {
		// 横幅广告
		BANNER,

		// 插屏广告
		INTERSTITIAL,

		// 积分墙广告
		AD_WALL,

		// 原生标准广告（应用商店类型）
		NATIVE_STANDARD,

		// 原生自定义广告(以接口方式实现)
		NATIVE_CUSTOM
	}
}
