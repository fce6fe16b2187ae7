// Stand-in for the maker's SDK (com.nd.smartcan.commons), which can't be had: see README.
package com.nd.smartcan.commons.util.language;

import java.lang.reflect.ParameterizedType;

public final class ReflectHelper {

    private ReflectHelper() {
    }

    /**
     * The index-th type argument of the direct generic superclass of clazz.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> getSuperClassGenericType(Class<?> clazz, int index) {
        ParameterizedType type = (ParameterizedType) clazz.getGenericSuperclass();
        return (Class<T>) type.getActualTypeArguments()[index];
    }
}
