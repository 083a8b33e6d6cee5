/*
 * Checks IglooUtils and IglooHashMap directly, without HTTP: which entries the map keeps and how
 * it converts values on put, how the sign depends on name order, the secret and the values, and
 * how queries and URLs are built.
 */
package com.alnodor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class IglooUtilsTest {

    @Test
    void hashMapPutSkipsEmptyKeysAndNullValuesAndConvertsValues() {
        IglooHashMap<String, Object> map = new IglooHashMap<>();
        // A null key, a blank key and a null value are dropped, so ten puts leave 7 entries.
        map.put(null, "a");
        map.put(" ", "b");
        map.put("none", null);
        map.put("int", 1);
        map.put("long", 2L);
        map.put("float", 1.5f);
        map.put("double", 2.5);
        map.put("flag", true);
        map.put("date", new Date(1000));
        Object item = new Object();
        map.put("item", item);

        assertEquals(7, map.size());
        // Numbers and booleans become their strings and a Date becomes its epoch milliseconds; any
        // other object is stored as the same instance.
        assertEquals("1", map.get("int"));
        assertEquals("2", map.get("long"));
        assertEquals("1.5", map.get("float"));
        assertEquals("2.5", map.get("double"));
        assertEquals("true", map.get("flag"));
        assertEquals("1000", map.get("date"));
        assertSame(item, map.get("item"));
    }

    @Test
    void signCoversSortedEntriesKeyedWithTheSecret() {
        Map<String, String> params = new LinkedHashMap<>();
        // b is inserted before a, so the matching sign shows that signApiRequest sorts by name
        // instead of following insertion order.
        params.put("b", "2");
        params.put("a", "1");
        // HMAC-SHA256 of "a=1&b=2" keyed with "secret"
        String sign = "604fe97c66c6393ff22e3cae366eee1131e351ebc736bf12f5d62e1755b7a233";
        assertEquals(sign, IglooUtils.signApiRequest(params, "secret"));
        assertNotEquals(sign, IglooUtils.signApiRequest(params, "other"));
        params.put("a", "3");
        assertNotEquals(sign, IglooUtils.signApiRequest(params, "secret"));
    }

    @Test
    void queryEncodesNamesAndValues() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("a b", "x&y=z");
        // The space becomes "+" and "&" and "=" are percent-escaped, so the value cannot split its
        // pair.
        assertEquals("a+b=x%26y%3Dz", IglooUtils.buildQuery(params));
        assertEquals("", IglooUtils.buildQuery(null));
        // An empty query leaves the URL without a "?".
        assertEquals("http://h/p", IglooUtils.buildRequestUrl("http://h/p", ""));
        assertEquals("http://h/p?q=1", IglooUtils.buildRequestUrl("http://h/p", "q=1"));
    }
}
