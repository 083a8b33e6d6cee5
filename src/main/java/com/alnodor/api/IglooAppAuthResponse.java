/*
 * Holds the reply to the token request: Jackson fills the two private fields from the JSON keys
 * access_token and expire_at, and only getters exist.
 */
package com.alnodor.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class IglooAppAuthResponse implements Serializable {

    private static final long serialVersionUID = 4145153624527681477L;

    @JsonProperty("access_token")
    private String accessToken;

    /**
     * Kept as the string the server sends, with no parsing into a time here.
     */
    @JsonProperty("expire_at")
    private String expireAt;

    public String getAccessToken() {
        return accessToken;
    }

    public String getExpireAt() {
        return expireAt;
    }

}
