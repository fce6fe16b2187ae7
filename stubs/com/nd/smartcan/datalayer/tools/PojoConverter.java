// Stand-in for the maker's SDK (com.nd.smartcan.datalayer), which can't be had: see README.
package com.nd.smartcan.datalayer.tools;

import com.nd.smartcan.commons.util.language.Json2Std;

import java.util.Map;

public final class PojoConverter {

    private PojoConverter() {
    }

    /**
     * The map as a T, unknown fields ignored; null gives null.
     */
    public static <T> T map2pojo(Map<String, Object> map, Class<T> clazz) {
        return map == null ? null : Json2Std.getObectMapper().convertValue(map, clazz);
    }
}
