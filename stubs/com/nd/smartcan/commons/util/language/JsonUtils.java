// Stand-in for the maker's SDK (com.nd.smartcan.commons), which can't be had: see README.
package com.nd.smartcan.commons.util.language;

import java.io.IOException;

public final class JsonUtils {

    private JsonUtils() {
    }

    public static <T> T json2pojo(String json, Class<T> clazz) throws IOException {
        return Json2Std.getObectMapper().readValue(json, clazz);
    }
}
