package com.meltavex.rmob.banner;

/**
 * Banner监听
 */
public interface RmobListener {
    /**
     * 广告展示
     * 
     * @param code
     */
    void onShow(int code);

    /**
     * 广告接口被调用失败
     * 
     * @param msg
     */
    void onFail(String msg);

}
