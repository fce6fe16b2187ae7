// Stand-in for the maker's SDK (com.nd.smartcan.commons), which can't be had: see README.
package com.nd.smartcan.commons.util.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtil {

    /**
     * A time stamp that can stand in a file name.
     */
    public static final SimpleDateFormat STR_TIME = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);

    private DateUtil() {
    }

    public static String getDateFormatString(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(millis));
    }
}
