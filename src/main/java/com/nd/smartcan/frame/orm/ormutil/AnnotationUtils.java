package com.nd.smartcan.frame.orm.ormutil;

import com.j256.ormlite.table.DatabaseTable;

public final class AnnotationUtils {

    private AnnotationUtils() {
    }

    /**
     * @return true when the class carries @DatabaseTable
     */
    public static boolean classHasAnnotations(Class<?> clazz) {
        return clazz.isAnnotationPresent(DatabaseTable.class);
    }
}
