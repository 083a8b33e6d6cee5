package com.alnodor.api;

import java.io.Serializable;

/**
 * Body of an error response, e.g. {"code": "400001", "error": "invalid sign"}.
 */
public class IglooErrorResponse implements Serializable {

    private static final long serialVersionUID = 1602218907436587160L;

    /**
     * This is the server's own code string, such as "401004", and it becomes IglooResponse's code.
     */
    private String code;

    private String error;

    public String getCode() {
        return code;
    }

    public String getError() {
        return error;
    }

}
