package com.nd.smartcan.frame;

import java.util.ArrayList;
import java.util.List;

/**
 * An app built on the frame, as the tests start it.
 */
public class TestApp extends SmartCanApp {

    public static boolean useProFiles = true;

    public final List<String> hooks = new ArrayList<>();

    @Override
    protected void beforeCreate() {
        hooks.add("before:" + (mAppDelegate != null));
        setUserProFile(useProFiles);
    }

    @Override
    protected void afterCreate() {
        hooks.add("after:" + (mAppDelegate != null));
    }
}
