/*
 * Plain holder for one crash record: the crash text and type, a numeric time, a separate date
 * string, and app, SDK, system and device descriptions, each filled by its own setter and read
 * back unchanged. No setter checks or derives anything, so mTime and mDate are independent and can
 * disagree; unset strings stay null and the time stays 0.
 */
package com.meltavex.rmob.base.crash;

public class RRGCrashLogData {
	private String mInfo;
	/**
	 * Kept as a long with no unit fixed here; nothing in this class turns it into mDate.
	 */
	private long mTime;
	private String mSystemVersion;
	private String mSdkVersion;
	private String mAppVersion;
	private String mDevice;
	private String mDate;
	private String mAppName;
	private String mType;

	public void setType(String type) {
		mType = type;
	}

	public void setInfo(String info) {
		mInfo = info;
	}

	public void setTime(long time) {
		mTime = time;
	}

	public void setSystemVersion(String systemVersion) {
		mSystemVersion = systemVersion;
	}

	public void setAppVersion(String appVersion) {
		mAppVersion = appVersion;
	}

	public void setSdkVersion(String sdkVersion) {
		mSdkVersion = sdkVersion;
	}

	public void setDevice(String device) {
		mDevice = device;
	}

	public void setAppName(String appName) {
		mAppName = appName;
	}

	public String getType() {
		return mType;
	}

	public String getInfo() {
		return mInfo;
	}

	public void setDate(String date) {
		mDate = date;
	}

	public long getTime() {
		return mTime;
	}

	public String getSystemVersion() {
		return mSystemVersion;
	}

	public String getSdkVersion() {
		return mSdkVersion;
	}

	public String getAppVersion() {
		return mAppVersion;
	}

	public String getDevice() {
		return mDevice;
	}

	public String getDate() {
		return mDate;
	}

	public String getAppName() {
		return mAppName;
	}
}
