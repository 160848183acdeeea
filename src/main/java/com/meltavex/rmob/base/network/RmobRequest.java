/*
 * Plain mutable holder for one request: URL, parameter map, callback, resource type (JSON or XML),
 * request method (RmobHttpManager.GET or POST) and an ad type. RmobServiceProvider fills it and
 * RmobHttpManager passes it on, and nothing here checks values or sets defaults, so an unset int
 * reads as 0.
 */
package com.meltavex.rmob.base.network;

import com.meltavex.rmob.base.utils.RmobSdkInfo;

import java.util.Map;

/**
 * 
 *         network request
 * 
 */
public class RmobRequest {

    private String mUrl;
    /**
     * Holds the caller's map as given, either the encrypted sid/data wrapper or the raw
     * parameters.
     */
    private Map<String, String> mData;
    private RmobResponse mResponse;
    private int mResourceType;
    private int mRequestType;
    /**
     * Resource-type codes, distinct from the GET and POST codes 10 and 11.
     */
    public static final int JSON = 101;
    public static final int XML = 102;
    private RmobSdkInfo.RmobAdType mAdType;

    public RmobResponse getResponse() {
        return mResponse;
    }

    public void setResponse(RmobResponse response) {
        this.mResponse = response;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public void setData(Map<String, String> data) {
        this.mData = data;
    }

    /**
     * 
     * @return method to request data such as get,post,etc.
     */
    public int getRequestType() {
        return mRequestType;
    }

    public void setRequestType(int type) {
        mRequestType = type;
    }

    /**
     * 
     * @param type
     *            JSON or XML
     */
    public void setResourceType(int type) {
        mResourceType = type;
    }

    /**
     * 
     * @return the resource form such as JSON or XML.
     */
    public int getResourceType() {
        return mResourceType;
    }

    public void setAdType(RmobSdkInfo.RmobAdType type) {
        mAdType = type;
    }

    public RmobSdkInfo.RmobAdType getAdType() {
        return mAdType;
    }
}
