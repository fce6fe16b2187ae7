// Stand-in for the maker's SDK (com.nd.smartcan.commons), which can't be had: see README.
package com.nd.smartcan.commons.util.language;

import java.util.List;
import java.util.Map;

/**
 * Turns Long values into their String, in nested maps and lists too, in place.
 */
public final class MapHelper {

    private MapHelper() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void mapValueLongToString(Map map) {
        for (Object entry : map.entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            Object val = e.getValue();
            if (val instanceof Long) {
                e.setValue(String.valueOf(val));
            } else if (val instanceof Map) {
                mapValueLongToString((Map) val);
            } else if (val instanceof List) {
                listMapValueLongToString((List) val);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void listMapValueLongToString(List list) {
        for (int i = 0; i < list.size(); i++) {
            Object val = list.get(i);
            if (val instanceof Long) {
                list.set(i, String.valueOf(val));
            } else if (val instanceof Map) {
                mapValueLongToString((Map) val);
            } else if (val instanceof List) {
                listMapValueLongToString((List) val);
            }
        }
    }
}
