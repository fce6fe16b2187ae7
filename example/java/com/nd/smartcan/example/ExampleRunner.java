/*
 * Posts two users to a stub REST server, binds the frame's "base" argument to that server and
 * starts UsersActivity under Robolectric, then prints the text the activity shows. The activity
 * fetches the list off the main thread, and its callback is posted back to the main looper. So the
 * runner keeps idling that looper until the text appears or time runs out.
 */
package com.nd.smartcan.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nd.smartcan.core.restful.ClientResource;
import com.nd.smartcan.frame.dao.GlobalHttpConfig;
import com.nd.smartcan.stubserver.RestStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs the example under Robolectric against the stub server with two users, and prints what
 * the activity shows. Run it with: mvn -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRunner {

    @Test
    public void run() throws Exception {
        RestStubServer server = RestStubServer.start(0, null);
        try {
            for (String name : new String[] {"Wang Wei", "Li Na"}) {
                ClientResource cr = new ClientResource(server.url("/users"));
                cr.addField("{\"name\":\"" + name + "\"}");
                cr.post(String.class);
            }
            // UserDao's URI is "${base}/users", so this argument must be bound before the activity
            // is built and starts its request.
            GlobalHttpConfig.bindArgument("base", server.url(""));
            UsersActivity activity = Robolectric.buildActivity(UsersActivity.class).setup().get();
            TextView users = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            // Waits at most 15 seconds; an empty TextView means the callback has not run yet.
            long end = System.currentTimeMillis() + 15000;
            while (users.getText().length() == 0 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            System.out.println("The example shows:\n" + users.getText());
        } finally {
            // Stops the server even when a step above throws.
            server.stop();
        }
    }
}
