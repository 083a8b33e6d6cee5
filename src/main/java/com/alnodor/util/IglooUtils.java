package com.alnodor.util;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class IglooUtils {

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final String HMAC_SHA256 = "HmacSHA256";

    private static final Charset UTF_8 = Charset.forName(Constant.CHARSET_UTF8);

    /**
     * A new non-negative random number on each call.
     */
    public static Long generateRandom() {
        // Masking the sign bit keeps the result in 0..Long.MAX_VALUE. Math.abs would leave
        // Long.MIN_VALUE negative.
        return RANDOM.nextLong() & Long.MAX_VALUE;
    }

    /**
     * True for null or a string of blanks only.
     */
    public static boolean isEmpty(String value) {
        // trim strips only characters up to U+0020, so other Unicode spaces count as content.
        return value == null || value.trim().isEmpty();
    }

    /**
     * Joins the entries as name=value pairs with "&", names and values URL-encoded in UTF-8; an empty
     * string for a null or empty map.
     */
    public static String buildQuery(Map<String, String> params) {
        StringJoiner query = new StringJoiner("&");
        if (params != null) {
            // Entries keep the map's own iteration order; only signing sorts them.
            params.forEach((name, value) ->
                    query.add(URLEncoder.encode(name, UTF_8) + "=" + URLEncoder.encode(value, UTF_8)));
        }
        return query.toString();
    }

    /**
     * The url, followed by "?" and the query when there is one.
     */
    public static String buildRequestUrl(String url, String query) {
        return isEmpty(query) ? url : url + "?" + query;
    }

    /**
     * Signs every entry: sorted by name, joined as name=value with "&", HMAC-SHA256 keyed with the
     * app secret, in lower-case hex.
     */
    public static String signApiRequest(Map<String, String> params, String appSecret) {
        StringJoiner content = new StringJoiner("&");
        // TreeMap sorts by name, so the sign does not depend on the caller's map order. Values go
        // in raw, not URL-encoded, so a checker must decode the query before signing it.
        new TreeMap<>(params).forEach((name, value) -> content.add(name + "=" + value));
        try {
            Mac mac = Mac.getInstance(HMAC_SHA256);
            mac.init(new SecretKeySpec(appSecret.getBytes(UTF_8), HMAC_SHA256));
            // %064x pads with leading zeros to 64 hex digits (32 bytes), which BigInteger alone
            // would drop. Signum 1 reads the bytes as a non-negative number.
            return String.format("%064x", new BigInteger(1, mac.doFinal(content.toString().getBytes(UTF_8))));
        } catch (GeneralSecurityException e) {
            // Every Java platform must support HmacSHA256, so this is not expected in practice.
            throw new IllegalStateException(e);
        }
    }
}
