package com.nd.smartcan.example;

import com.nd.smartcan.frame.SmartCanApp;

/**
 * The example's application: the frame sets itself up in onCreate.
 */
public class ExampleApp extends SmartCanApp {

    @Override
    protected void beforeCreate() {
    }

    @Override
    protected void afterCreate() {
    }
}
