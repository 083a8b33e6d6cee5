package com.alnodor.util;

/**
 * Thrown by the client when a request can't be sent or read; the code tells which, e.g. "400000"
 * for a bad request and "500000" for an io error.
 */
public class ApiException extends Exception {

    private static final long serialVersionUID = 3960385231540624316L;

    /**
     * These codes are separate from an error response's codes, which come back in IglooResponse
     * instead of being thrown.
     */
    private final String code;

    public ApiException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }

}
