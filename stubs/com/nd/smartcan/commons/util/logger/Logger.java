// Stand-in for the maker's SDK (com.nd.smartcan.commons), which can't be had: see README.
package com.nd.smartcan.commons.util.logger;

import android.util.Log;

/**
 * Static logging front; the output goes to the strategy set, by default android.util.Log.
 */
public final class Logger {

    private static volatile ILoggerStrategy sStrategy = new ILoggerStrategy() {
        @Override
        public void d(String tag, String msg) {
            Log.d(tag, msg);
        }

        @Override
        public void i(String tag, String msg) {
            Log.i(tag, msg);
        }

        @Override
        public void w(String tag, String msg) {
            Log.w(tag, msg);
        }

        @Override
        public void e(String tag, String msg) {
            Log.e(tag, msg);
        }

        @Override
        public void v(String tag, String msg) {
            Log.v(tag, msg);
        }

        @Override
        public void write(int priority, String tag, String msg) {
            Log.println(priority, tag, msg);
        }
    };

    private Logger() {
    }

    public static void setLoggerStrategy(ILoggerStrategy strategy) {
        sStrategy = strategy;
    }

    public static void d(String tag, String msg) {
        sStrategy.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        sStrategy.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        sStrategy.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        sStrategy.e(tag, msg);
    }

    public static void v(String tag, String msg) {
        sStrategy.v(tag, msg);
    }

    public static void d(Class<?> tag, String msg) {
        d(tag.getSimpleName(), msg);
    }

    public static void i(Class<?> tag, String msg) {
        i(tag.getSimpleName(), msg);
    }

    public static void w(Class<?> tag, String msg) {
        w(tag.getSimpleName(), msg);
    }

    public static void e(Class<?> tag, String msg) {
        e(tag.getSimpleName(), msg);
    }

    public static void v(Class<?> tag, String msg) {
        v(tag.getSimpleName(), msg);
    }
}
