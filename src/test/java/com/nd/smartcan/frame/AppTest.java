/*
 * Checks the lifecycle the frame gives TestApp under Robolectric. onCreate must run beforeCreate
 * before the delegate exists and afterCreate after it, set the context and register the network
 * receiver, after which an ORM table can be created. onTerminate must release the database helper
 * and unregister the receiver. The two property files must be read only when the app asks. Each
 * test may write those files into the test class path; stop deletes them and resets the static
 * useProFiles switch, which would otherwise carry over to the next test.
 */
package com.nd.smartcan.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.nd.smartcan.frame.dao.GlobalHttpConfig;
import com.nd.smartcan.frame.orm.OrmDatabaseHelper;
import com.nd.smartcan.frame.receiver.NetworkChangerReceiver;
import com.nd.smartcan.frame.util.AppContextUtils;
import com.nd.smartcan.frame.util.GlobalOptions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Robolectric builds TestApp and runs its onCreate before each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class AppTest {

    /**
     * A minimal ORM table named "note", used to show that registering a class creates its table.
     */
    @DatabaseTable(tableName = "note")
    public static class Note {
        @DatabaseField(generatedId = true)
        public int id;
        @DatabaseField
        public String text;
    }

    /** The test class path, where the app's property files are looked up. */
    static final File CLASS_PATH = new File("target/test-classes");

    /**
     * The application Robolectric started, cast so its hooks list can be read.
     */
    final TestApp app = (TestApp) RuntimeEnvironment.getApplication();

    /** Robolectric ends each test with the app's onTerminate. */
    @After
    public void stop() throws Exception {
        // The switch is static, so a test that turns it off would otherwise leave it off for the
        // next app.
        TestApp.useProFiles = true;
        Files.deleteIfExists(new File(CLASS_PATH, "http_global_param.properties").toPath());
        Files.deleteIfExists(new File(CLASS_PATH, "global_config.properties").toPath());
    }

    @Test
    public void appStartSetsUpTheFrameAndTerminateReleasesIt() {
        // "before:false" shows beforeCreate ran before the delegate was built; "after:true" shows
        // afterCreate ran after it.
        assertEquals(Arrays.asList("before:false", "after:true"), app.hooks);
        assertSame(app, AppContextUtils.getContext());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof NetworkChangerReceiver));

        app.registerOrmClass(Note.class);
        // Querying sqlite_master by name finds the table; a count of 1 means it exists.
        Cursor c = OrmDatabaseHelper.getHelper().getReadableDatabase()
                .rawQuery("SELECT name FROM sqlite_master WHERE name = 'note'", null);
        assertEquals(1, c.getCount());
        c.close();

        app.onTerminate();
        assertNull(OrmDatabaseHelper.getHelper());
        assertFalse(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof NetworkChangerReceiver));
        // Starts the frame again, so the onTerminate that Robolectric calls at the end of the test
        // finds it set up.
        app.onCreate();
    }

    @Test
    public void registerOrmClassBeforeOnCreateIsDropped() {
        // This TestApp was never created and has no delegate; the test passes as long as the call
        // throws nothing.
        new TestApp().registerOrmClass(Note.class);
    }

    @Test
    public void propertyFilesAreReadOnlyWhenTheAppAsks() throws Exception {
        // A fresh value each run, so a matching value can only come from the files written here.
        String nonce = String.valueOf(System.nanoTime());
        writeProperties("http_global_param.properties", "stub_param=" + nonce);
        writeProperties("global_config.properties", "stub_option=" + nonce + "\nother=x");

        // With the switch off, beforeCreate tells the frame not to read the files, so neither
        // value takes the nonce.
        TestApp.useProFiles = false;
        app.onCreate();
        assertNotEquals(nonce, GlobalHttpConfig.getArgument("stub_param"));
        assertNotEquals(nonce, GlobalOptions.getConfig("stub_option"));

        TestApp.useProFiles = true;
        app.onCreate();
        assertEquals(nonce, GlobalHttpConfig.getArgument("stub_param"));
        assertEquals(nonce, GlobalOptions.getConfig("stub_option"));
        assertEquals("x", GlobalOptions.getConfig("other"));
        // Unbinds the argument so later tests do not see it.
        GlobalHttpConfig.unBindArgument("stub_param");
    }

    @Test
    public void missingPropertyFilesAreOnlyLogged() {
        // The files were deleted after the previous test, so loading must not throw and must leave
        // both keys unset.
        GlobalHttpConfig.loadGlobalConfig();
        GlobalOptions.loadGlobalConfig();
        assertNull(GlobalHttpConfig.getArgument("stub_param"));
        assertNull(GlobalOptions.getConfig("never_set"));
    }

    static void writeProperties(String name, String text) throws Exception {
        // Writes the text as UTF-8, creating or replacing the file.
        Files.write(new File(CLASS_PATH, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
