/*
 * Base Activity that forwards its visible lifecycle to a PageDelegate and routes command posting
 * through it. onCreate is final and always calls the delegate's onStart before the subclass hooks
 * onBaseCreate and then afterCreate.
 */
package com.nd.smartcan.frame.view;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.nd.smartcan.frame.command.Command;
import com.nd.smartcan.frame.command.CommandCallback;
import com.nd.smartcan.frame.command.RetrieveDataCommand;

import java.util.Map;

public abstract class SmartCanActivity extends FragmentActivity {

    private PageDelegate mPageDelegate = new PageDelegate(this);

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started before subclass code runs, so commands posted from onBaseCreate or afterCreate
        // go to a delegate that has already started.
        mPageDelegate.onStart();
        onBaseCreate(savedInstanceState);
        afterCreate(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onCreate is not called again after a stop, so restarting the delegate here pairs with
        // onStop for every return to the screen.
        mPageDelegate.onStart();
    }

    protected abstract void onBaseCreate(Bundle savedInstanceState);

    protected abstract void afterCreate(Bundle savedInstanceState);

    /**
     * Unchecked cast: a wrong T fails with ClassCastException where the caller assigns the result,
     * not inside this method.
     */
    protected <T> T findView(int id) {
        return (T) findViewById(id);
    }

    public <T> void postCommand(Command<T> command, CommandCallback<T> callback) {
        mPageDelegate.postCommand(command, callback);
    }

    public <T> void postCommand(RetrieveDataCommand<T> command, T listener, Map<String, Object> param, boolean refresh) {
        mPageDelegate.postCommand(command, listener, param, refresh);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mPageDelegate.onStop();
    }
}
