/*
 * Holds string constants for the timestamp, random and sign parameter names, the UTF-8 charset
 * name and HTTP method names.
 */
package com.alnodor.util;

public abstract class Constant {

    public static final String TIMESTAMP = "timestamp";
    public static final String RANDOM = "random";
    public static final String SIGN = "sign";
    public static final String CHARSET_UTF8 = "UTF-8";
    public static final String HTTP_GET = "GET";
    public static final String HTTP_POST = "POST";
}
