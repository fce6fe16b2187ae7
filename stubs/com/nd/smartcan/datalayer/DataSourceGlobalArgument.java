// Stand-in for the maker's SDK (com.nd.smartcan.datalayer), which can't be had: see README.
package com.nd.smartcan.datalayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values for the ${name} placeholders of the data sources' api.
 */
public final class DataSourceGlobalArgument {

    private static final Map<String, Object> ARGUMENTS = new ConcurrentHashMap<String, Object>();

    private DataSourceGlobalArgument() {
    }

    public static void bindArgument(String key, Object value) {
        ARGUMENTS.put(key, value);
    }

    public static void unBindArgument(String key) {
        ARGUMENTS.remove(key);
    }

    public static String fill(String api) {
        String result = api;
        for (Map.Entry<String, Object> e : ARGUMENTS.entrySet()) {
            result = result.replace("${" + e.getKey() + "}", String.valueOf(e.getValue()));
        }
        return result;
    }
}
