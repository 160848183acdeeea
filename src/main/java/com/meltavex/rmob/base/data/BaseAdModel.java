package com.meltavex.rmob.base.data;

/**
 * Plain fields with no checks. isShown starts false and the rest start null or 0.
 */
public class BaseAdModel {

	// 该广告的数据
	public String adData;
	// 请求广告时候的cookie
	public int cookie;
	// 请求id
	public String requestId;
	// 结果响应码
	public int result;
	// 广告id
	public String adId;
	// 广告位id
	public int slotId;
	// 下发时间
	public long deliverTime;
	// 数据类型
	public int dataType;
	// 点击类型
	public int clickType;
	// 上报点击url
	public String clickUrl;
	// 广告所属的渠道ID
	public String appId;
	// 渠道的名称
	public String appName;
	//广告恢复（返回）是否显示
	public boolean isShown = false;
}
