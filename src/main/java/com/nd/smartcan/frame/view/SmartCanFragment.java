/*
 * Base Fragment that inflates its layout from getViewLayout, keeps the root view, and gives
 * subclasses afterCreate once the host activity exists. Its PageDelegate is started in onStart and
 * stopped in onStop, and command posting is forwarded to it, so commands follow the fragment's
 * visible lifecycle.
 */
package com.nd.smartcan.frame.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nd.smartcan.frame.command.Command;
import com.nd.smartcan.frame.command.CommandCallback;
import com.nd.smartcan.frame.command.RetrieveDataCommand;

import java.util.Map;

public abstract class SmartCanFragment extends Fragment {

    private PageDelegate mPageDelegate = new PageDelegate(this);

    protected LayoutInflater mInflater;

    protected View mRoot;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        // The null parent means the layout's own root layout parameters are not applied; the
        // container decides the view's size when the fragment is attached.
        mRoot = mInflater.inflate(getViewLayout(), null);
        return mRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so mRoot is set unless a subclass overrides onCreateView
        // without storing it.
        afterCreate(mRoot, savedInstanceState);
    }

    protected abstract int getViewLayout();

    protected abstract void afterCreate(View root, Bundle savedInstanceState);

    protected <T> T findById(int id) {
        // Before onCreateView, or if the root was never stored, this returns null instead of
        // throwing.
        if (mRoot == null) {
            return null;
        }
        return (T) mRoot.findViewById(id);
    }

    public <T> void postCommand(Command<T> command, CommandCallback<T> callback) {
        mPageDelegate.postCommand(command, callback);
    }

    public <T> void postCommand(RetrieveDataCommand<T> command, T listener, Map<String, Object> param, boolean refresh) {
        mPageDelegate.postCommand(command, listener, param, refresh);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Unlike the Activity, the delegate starts here on every start, including the first, so
        // commands posted during afterCreate reach the delegate before this call.
        mPageDelegate.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mPageDelegate.onStop();
    }
}
