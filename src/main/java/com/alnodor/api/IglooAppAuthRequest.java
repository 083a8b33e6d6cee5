/*
 * Carries the app id and key; the @JsonProperty annotations let Jackson write the private fields
 * as app_id and app_key without getters, the JSON body the token test expects.
 */
package com.alnodor.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Body of the access token request.
 */
public class IglooAppAuthRequest implements Serializable {

    private static final long serialVersionUID = -2290467405316213537L;

    @JsonProperty("app_id")
    private String appId;

    @JsonProperty("app_key")
    private String appKey;

    public IglooAppAuthRequest(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

}
