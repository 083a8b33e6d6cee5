/*
 * Holds string constants for request header names, the success code and message, environment base
 * URLs, API paths and product types.
 */
package com.alnodor.util;

public abstract class IglooConstant {

    public static final String X_APP_ID = "x-app-id";
    public static final String X_ACCESS_TOKEN = "x-access-token";
    public static final String X_REQUEST_ID = "x-request-id";

    public static final String CODE_SUCCESS = "0";
    public static final String MSG_SUCCESS = "Success";

    /**
     * These have no trailing slash and the API paths start with one, so base plus path joins with
     * a single slash.
     */
    public static final String BASE_URL_DEV = "https://api.dev.insurer.example";
    public static final String BASE_URL_QA = "https://api.qa.insurer.example";
    public static final String BASE_URL_STAGING = "https://api.staging.insurer.example";
    public static final String BASE_URL_PROD = "https://api.insurer.example";

    public static final String API_APP_AUTH = "/v1/app-auth/apps/api-keys";
    public static final String API_CREATE_POLICY = "/partner/policies";
    /**
     * The %s placeholder must be filled by formatting before this is a usable path.
     */
    public static final String API_GET_POLICY = "/partner/policies/%s";

    public static final String PRODUCT_TYPE_PSP = "TypePSP";
    public static final String PRODUCT_TYPE_SHIPPING = "TypeShipping";
}
