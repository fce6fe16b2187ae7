// Stand-in for the maker's SDK (com.nd.smartcan.datalayer), which can't be had: see README.
package com.nd.smartcan.datalayer.manager;

import android.app.Application;

/**
 * Holds the app whose context the data layer's database lives in.
 */
public final class DataLayerManager {

    private static volatile Application sApp;

    private DataLayerManager() {
    }

    public static void setApp(Application app) {
        sApp = app;
    }

    public static Application getApp() {
        return sApp;
    }
}
