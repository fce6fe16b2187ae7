/*
 * Tests of the app update check and download against version answers served from a temporary
 * folder by RestStubServer. answer writes a JSON file under v0.2/client/android/app.x/release/
 * named by a version code, and the code passed to checkVersionStatus selects which file is served.
 * The tests check the state, code, message, version and download url each answer gives, and that
 * update downloads app.apk and reports its path to the listener. AppUpdateHandler is one shared
 * instance: start sets its parameters before each test and stop resets its status afterwards.
 */
package com.nd.smartcan.frame.update;

import static com.nd.smartcan.frame.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.nd.smartcan.frame.TestApp;
import com.nd.smartcan.frame.update.AppUpdateHandler.UPDATE_STATE;
import com.nd.smartcan.stubserver.RestStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class UpdateTest {

    /** Hears how an update went. */
    static class Heard implements AppUpdateHandler.AppUpdateListener, AppUpdateHandle.AppUpdateListener {
        /**
         * The fields are volatile because the test thread polls them in waitFor while the
         * callbacks may run on another thread.
         */
        volatile String path;
        volatile String error;

        @Override
        public void onAppUpdateFailed(String errCode, String errMsg) {
            error = errCode;
        }

        @Override
        public void onAppUpdateSuccess(String apkPath) {
            path = apkPath;
        }
    }

    final AppUpdateHandler handler = AppUpdateHandler.getInstance();
    final byte[] apk = "the new package".getBytes(StandardCharsets.UTF_8);
    RestStubServer server;
    File files;

    @Before
    public void start() throws Exception {
        files = Files.createTempDirectory("update").toFile();
        Files.write(new File(files, "app.apk").toPath(), apk);
        // Port 0 lets the stub server take a free port; server.url builds addresses on it.
        server = RestStubServer.start(0, files);
        // Code 5 answers with a forced update to 6 and a download url, 4 with an unforced update
        // and no url, 6 with version 6 (so no update), and 3 with status "1".
        answer(5, "0", "6", "1", server.url("/app.apk"));
        answer(4, "0", "6", "0", "");
        answer(6, "0", "6", "0", server.url("/app.apk"));
        answer(3, "1", "6", "0", "");
        // Code 2 is served text that is not JSON; code 1 has no file, so the server answers 404.
        Files.write(new File(files, "v0.2/client/android/app.x/release/2").toPath(), "not json".getBytes());
        Map<String, String> param = new HashMap<>();
        param.put(AppUpdateHandler.VERSION_URL, server.url(""));
        param.put(AppUpdateHandler.ENV_CLIENT_KEY, "release");
        handler.setParam(param);
        handler.setExpireTime(0);
    }

    @After
    public void stop() {
        server.stop();
        handler.resetSatus();
    }

    void answer(int code, String status, String versionCode, String force, String url) throws Exception {
        File file = new File(files, "v0.2/client/android/app.x/release/" + code);
        file.getParentFile().mkdirs();
        // The body has code, msg as "m" plus the version code, and data holding version_code,
        // is_force_update and download_url, all as strings.
        Files.write(file.toPath(), ("{\"code\":\"" + status + "\",\"msg\":\"m" + code + "\",\"data\":{\"version_code\":\""
                + versionCode + "\",\"is_force_update\":\"" + force + "\",\"download_url\":\"" + url + "\"}}")
                .getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void checkFindsTheNewVersionAndUpdateDownloadsIt() throws Exception {
        assertEquals(UPDATE_STATE.NEED_FORCE_UPDATE, handler.checkVersionStatus("app.x", 5));
        assertTrue(handler.checkUpdate("app.x", 5));
        assertEquals(server.url("/app.apk"), handler.getDownloadUrl());
        assertEquals("6", handler.getVersionInfo().version_code);
        assertEquals("0", handler.getCode());
        assertEquals("m5", handler.getMessage());

        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Heard heard = new Heard();
        Heard second = new Heard();
        // update is called twice before the download ends; the test expects the path to reach only
        // the first listener.
        handler.update(activity, heard);
        handler.update(activity, second);
        waitFor(() -> heard.path != null || second.path != null);
        assertArrayEquals(apk, Files.readAllBytes(new File(heard.path).toPath()));
        assertNull(second.path);

        AppUpdateHandle handle = new AppUpdateHandle();
        // The parameters are set again for the AppUpdateHandle, which is expected to give the same
        // state and download as the handler.
        handler.setParam(Map.of(AppUpdateHandler.VERSION_URL, server.url(""), AppUpdateHandler.ENV_CLIENT_KEY, "release"));
        assertEquals(AppUpdateHandle.UPDATE_STATE.NEED_FORCE_UPDATE, handle.checkVersionStatus("app.x", 5));
        assertEquals("6", handle.getVersionInfo().version_code);
        Heard wrapped = new Heard();
        handle.update(activity, wrapped);
        waitFor(() -> wrapped.path != null);
        assertArrayEquals(apk, Files.readAllBytes(new File(wrapped.path).toPath()));
    }

    @Test
    public void eachAnswerGivesItsState() {
        assertEquals(UPDATE_STATE.NEED_UNFORCE_UPDATE, handler.checkVersionStatus("app.x", 4));
        Heard heard = new Heard();
        handler.update(Robolectric.buildActivity(Activity.class).get(), heard);
        // Answer 4 has an empty download url, so update reports NO_DOWNLOAD_URL instead of
        // downloading.
        assertEquals(AppUpdateHandler.AppUpdateListener.NO_DOWNLOAD_URL, heard.error);

        assertEquals(UPDATE_STATE.LATEST, handler.checkVersionStatus("app.x", 6));
        assertEquals(AppUpdateHandler.AppUpdateListener.NO_NEW_VERSION, handler.getCode());
        assertFalse(handler.checkUpdate("app.x", 6));
        assertEquals(UPDATE_STATE.REQUEST_ERROR, handler.checkVersionStatus("app.x", 3));
        assertEquals("1", handler.getCode());
        assertEquals(UPDATE_STATE.PARSE_JSON_ERROR, handler.checkVersionStatus("app.x", 2));
        assertEquals(UPDATE_STATE.NET_ERROR, handler.checkVersionStatus("app.x", 1));
        // For a missing answer file the handler's code is the HTTP status, 404.
        assertEquals("404", handler.getCode());
        // A blank app id is expected to give OTHER_ERROR.
        assertEquals(UPDATE_STATE.OTHER_ERROR, handler.checkVersionStatus(" ", 1));
        assertTrue(handler.getUpdateUrl("app.x").startsWith("https://"));
        // A full url passed as the first argument is expected to be used as given; it names answer
        // 5.
        assertEquals(UPDATE_STATE.NEED_FORCE_UPDATE,
                handler.checkVersionStatus(server.url("/v0.2/client/android/app.x/release/5"), 5));
    }
}
