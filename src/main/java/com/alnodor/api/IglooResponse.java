package com.alnodor.api;

import java.io.Serializable;

/**
 * What a call returns: code "0" and message "Success" with the response body as data, or the code
 * and error of an error response.
 */
public class IglooResponse implements Serializable {

    private static final long serialVersionUID = -6217863504719421453L;

    /**
     * On an error this is the server's code, such as "401004", not the HTTP status, which is not
     * kept.
     */
    private String code;

    private String message;

    /**
     * The raw body text. It stays null for an error response, as the errors test checks.
     */
    private String data;

    /**
     * The x-request-id header of the response.
     */
    private String requestId;

    public IglooResponse() {
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }

    public String getRequestId() {
        return requestId;
    }

}
