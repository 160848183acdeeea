/*
 * Callback pair that reports the screen turning on and turning off.
 */
package com.meltavex.rmob.base.receiver;

public interface RmobScreenStateListener {

	/**
	 * 打开屏幕
	 */
	public void onScreenOn();

	/**
	 * 关闭屏幕
	 */
	public void onScreenOff();
}
