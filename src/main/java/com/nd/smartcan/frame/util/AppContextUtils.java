/*
 * Holds one application-wide Context, set once by init and handed out to code that has no Context
 * of its own.
 */
package com.nd.smartcan.frame.util;

import android.content.Context;

public final class AppContextUtils {

    private static Context sAppContext;

    private AppContextUtils() {

    }

    public static void init(Context ctx) {
        sAppContext = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return sAppContext;
    }

    /**
     * Prefers the caller's context and falls back to the stored one, so this returns null only if
     * both are null.
     */
    public static Context getContext(Context context) {
        return context != null ? context : sAppContext;
    }
}
