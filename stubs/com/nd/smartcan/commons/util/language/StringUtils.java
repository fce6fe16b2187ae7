// Stand-in for the maker's SDK (com.nd.smartcan.commons), which can't be had: see README.
package com.nd.smartcan.commons.util.language;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * The number in value, or fallback when it is not one.
     */
    public static int parseStringToInt(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    public static int toInt(String value) {
        return parseStringToInt(value, 0);
    }
}
