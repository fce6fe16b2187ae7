/*
 * A test that NetWorkMonitor follows connectivity broadcasts: it registers a listener, sets the
 * active network through Robolectric's ConnectivityManager shadow, sends CONNECTIVITY_ACTION and
 * idles the main looper so the receivers run. It expects the mobile type, then true for the
 * connected network and false once no network is active. The monitor is one shared instance, so
 * the listener is unregistered in finally.
 */
package com.nd.smartcan.frame.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.nd.smartcan.frame.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class NetworkTest {

    @Test
    public void connectivityBroadcastReachesNetWorkMonitorListeners() {
        List<Boolean> heard = new ArrayList<>();
        NetWorkMonitor.INetWorkStatusChangeListener listener = heard::add;
        NetWorkMonitor.instance().registerNetWorkStatusChangeInform(listener);
        try {
            Context app = RuntimeEnvironment.getApplication();
            ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Broadcasts are delivered on the main looper; idling it runs the receivers before the
            // assertions.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(ConnectivityManager.TYPE_MOBILE, NetWorkMonitor.instance().getCurrentType());

            // With no active network the listener is expected to hear false.
            shadowOf(cm).setActiveNetworkInfo(null);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of(true, false), heard);
        } finally {
            NetWorkMonitor.instance().unRegisterNetWorkStatusChangeInform(listener);
        }
    }
}
