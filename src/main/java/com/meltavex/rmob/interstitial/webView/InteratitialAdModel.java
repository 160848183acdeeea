package com.meltavex.rmob.interstitial.webView;

import com.meltavex.rmob.base.data.BaseAdModel;

/**
 * 插屏广告的数据类
 * 
 * 
 */
public class InteratitialAdModel extends BaseAdModel {
	// 广告的宽度
	public int adWidth;
	// 广告的高度
	public int adHeight;
}
