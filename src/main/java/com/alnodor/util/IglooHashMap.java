/*
 * Stores string forms of boxed numbers, booleans and dates on put, and skips entries with an empty
 * key or null value.
 */
package com.alnodor.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class IglooHashMap<K,V> extends HashMap<K, V> {


    private static final long serialVersionUID = 7877243456056586707L;

    public IglooHashMap() {
	super();
    }

    public IglooHashMap(Map<? extends K, ? extends V> m) {
	super(m);
    }

    @Override
    public V put(K key, V value) {

	Object pValue;

	if (value == null) {
	    pValue = null;
	}
	else if (value instanceof String) {
	    pValue = value;
	}
	else if (value instanceof Integer) {
	    pValue = ((Integer) value).toString();
	}
	else if (value instanceof Long) {
	    pValue = ((Long) value).toString();
	}
	else if (value instanceof Float) {
	    pValue = ((Float) value).toString();
	}
	else if (value instanceof Double) {
	    pValue = ((Double) value).toString();
	}
	else if (value instanceof Boolean) {
	    pValue = ((Boolean) value).toString();
	}
	else if (value instanceof Date) {
	    // A Date is stored as its epoch milliseconds, e.g. one 1000 ms after the epoch becomes
	    // "1000".
	    pValue = String.valueOf(((Date) value).getTime());
	}
	else {
	    pValue = value;
	}

	// entries with an empty key or a null value are skipped
	return !IglooUtils.isEmpty((String) key) && value != null ? super.put(key, (V) pValue) : null;
    }
}
