/*
 * Describes one API call for AlnoDorClient.execute: path parts, method, an optional timestamp, and
 * three parameter maps that are created lazily on the first add. execute reads the path and method
 * and adds its own headers and query parameters to this object. The query and header maps are sent
 * as they are, while the body map is serialized to JSON for POST only.
 */
package com.alnodor.api;

import com.alnodor.util.IglooHashMap;

import java.io.Serializable;

public class IglooRequest implements Serializable {

    private static final long serialVersionUID = -1437191386259666782L;

    /**
     * e.g. v1
     * 
     */
    private String apiVersion = "v1";

    /**
     * path appended after the api version
     * 
     */
    private String apiName;

    /**
     * e.g. POST || GET
     * 
     */
    private String method = "POST";

    /**
     * timestamp
     * 
     */
    private Long timestamp;

    /**
     * query parameters
     * 
     */
    private IglooHashMap<String, String> queryParams;

    /**
     * header parameters
     * 
     */
    private IglooHashMap<String, String> headerParams;

    /**
     * body parameters
     * 
     */
    private IglooHashMap<String, Object> bodyParams;

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    /**
     * execute accepts only "POST" or "GET", matched exactly; the default is POST.
     */
    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * When left null, execute uses the current time in milliseconds.
     */
    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The map is created on first use, so getQueryParams returns null until something is added.
     */
    public void addQueryParams(String key, String value) {
        if (queryParams == null) {
            queryParams = new IglooHashMap<String, String>();
        }
        queryParams.put(key, value);
    }

    public void addHeaderParameter(String key, String value) {
        if (headerParams == null) {
            headerParams = new IglooHashMap<String, String>();
        }
        headerParams.put(key, value);
    }

    /**
     * Values can be any object Jackson can serialize, since execute writes this map as the JSON
     * body of a POST.
     */
    public void addBodyParameter(String key, Object value) {
        if (bodyParams == null) {
            bodyParams = new IglooHashMap<String, Object>();
        }
        bodyParams.put(key, value);
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public String getApiName() {
        return apiName;
    }

    public String getMethod() {
        return method;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public IglooHashMap<String, String> getQueryParams() {
        return queryParams;
    }

    public IglooHashMap<String, String> getHeaderParams() {
        return headerParams;
    }

    /**
     * Null until addBodyParameter is first called.
     */
    public IglooHashMap<String, Object> getBodyParams() {
        return bodyParams;
    }

}
