// Stand-in for the maker's SDK (com.nd.smartcan.core), which can't be had: see README.
package com.nd.smartcan.core.restful;

import android.text.TextUtils;

import com.nd.smartcan.commons.util.language.Json2Std;

import java.util.HashMap;
import java.util.Map;

public final class ClientResourceUtils {

    private ClientResourceUtils() {
    }

    /**
     * The JSON object as a map; null, empty or bad JSON gives an empty map.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> turnJsonStringToMap(String json) {
        if (TextUtils.isEmpty(json)) {
            return new HashMap<String, Object>();
        }
        try {
            Map<String, Object> map = Json2Std.getObectMapper().readValue(json, Map.class);
            return map == null ? new HashMap<String, Object>() : map;
        } catch (Exception e) {
            LogHandler.w("ClientResourceUtils", "not a JSON object: " + e.getMessage());
            return new HashMap<String, Object>();
        }
    }
}
