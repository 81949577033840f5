package com.esri.core.internal.util;

/**
 * Stand-in for ArcGIS Runtime's StringUtil.
 */
public class StringUtil {
    public static String join(String[] values, String separator) {
        return String.join(separator, values);
    }
}
