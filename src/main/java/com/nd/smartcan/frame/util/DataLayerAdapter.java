/*
 * Sets up the data layer and network-change handling at application start, and undoes the
 * broadcast registration on release. init passes the Application to DataLayerManager, adds a
 * NetWorkChangeListener to the NetWorkMonitor singleton, and registers a receiver for connectivity
 * broadcasts on the application context. When the monitor reports a connection, the listener calls
 * WorkerThread.appToForeground. init must run before release, because release only acts once a
 * context has been stored.
 */
package com.nd.smartcan.frame.util;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.datalayer.manager.DataLayerManager;
import com.nd.smartcan.datalayer.tools.MemberWrapper;
import com.nd.smartcan.datalayer.tools.WorkerThread;
import com.nd.smartcan.frame.receiver.NetworkChangerReceiver;

public final class DataLayerAdapter {

    private DataLayerAdapter() {
        // utility class
    }

    /**
     * Application context stored by init; it stays null until then, which makes release a no-op.
     */
    private static Context mContext;

    /**
     * Created once when the class loads, so the instance that release unregisters is the one init
     * registered.
     */
    private static NetworkChangerReceiver mNetworkChangerReceiver = new NetworkChangerReceiver();

    private static NetWorkChangeListener mNetWorkChangeListener;

    public static void init(Application app){
        mContext = app.getApplicationContext();
        DataLayerManager.setApp(app);  // 应用启动时，初始化dataLayerManager

        mNetWorkChangeListener = new NetWorkChangeListener();
        NetWorkMonitor.instance().registerNetWorkStatusChangeInform(mNetWorkChangeListener);

        //register for network types.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registering on the application context rather than an Activity ties the receiver to the
        // process, so it lasts until release is called.
        mContext.registerReceiver(mNetworkChangerReceiver, iFilter);
    }

    public static void setMember(IMember mem){
        MemberWrapper.instance().setImplement(mem);
    }

    public static void release(){
        // Skips unregistering when init never ran, which avoids the exception Android throws for a
        // receiver that was never registered.
        if (mContext != null && mNetworkChangerReceiver != null) {
            mContext.unregisterReceiver(mNetworkChangerReceiver);
        }
    }

    /**
     * Reacts only to connection. A disconnect is just logged, and a connect asks WorkerThread to
     * resume as if the app came to the foreground.
     */
    public static final class NetWorkChangeListener implements NetWorkMonitor.INetWorkStatusChangeListener{

        @Override
        public void onNetWorkChange(boolean isConnect) {
            Logger.i(DataLayerAdapter.class, "network status chenaged.");
            if(isConnect) {
                Logger.i(DataLayerAdapter.class , "network connected.");
                WorkerThread.appToForeground();
            }else{
                Logger.i(DataLayerAdapter.class , "network disconnected.");
            }
        }
    }
}
