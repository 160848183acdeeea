/*
 * Holds two settings, whether a close button shows and a request frequency, with no validation;
 * until set they read as false and 0.
 */
package com.meltavex.rmob.base.data;

public class RmobConfigItem {
	private boolean mCloseBtnVisible;
	private int mRequestFrequency;

	public void setCloseBtnVisible(boolean visible) {
		this.mCloseBtnVisible = visible;
	}

	public boolean getCloseBtnVisible() {
		return this.mCloseBtnVisible;
	}

	public void setRequestFrequency(int requestFrequency) {
		this.mRequestFrequency = requestFrequency;
	}

	public int getRequestFrequency() {
		return this.mRequestFrequency;
	}
}
