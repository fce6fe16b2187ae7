/*
 * Drives the download service through start intents against a stub server that serves files from a
 * temp folder, and watches each task's broadcasts. order builds a task id from url and path,
 * registers a Statuses receiver on that id as the intent action, and sends the order code. A
 * create order starts a download, and pause and stop orders act on the task with the same id.
 * NetWorkMonitor state changes resume or hold tasks according to their not-wifi flag. The last
 * test checks the CommonDownServiceHelper status rules directly on beans, without downloading.
 */
package com.nd.smartcan.frame.downservice;

import static com.nd.smartcan.frame.TestSupport.waitFor;
import static com.nd.smartcan.frame.downservice.CommonDownServiceConstant.DOWNLOAD_STATUS.BEGIN;
import static com.nd.smartcan.frame.downservice.CommonDownServiceConstant.DOWNLOAD_STATUS.DOWNLOADING;
import static com.nd.smartcan.frame.downservice.CommonDownServiceConstant.DOWNLOAD_STATUS.FAIL;
import static com.nd.smartcan.frame.downservice.CommonDownServiceConstant.DOWNLOAD_STATUS.FINISH;
import static com.nd.smartcan.frame.downservice.CommonDownServiceConstant.DOWNLOAD_STATUS.MANUAL_PAUSE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.nd.smartcan.frame.TestApp;
import com.nd.smartcan.frame.downservice.DownBean.DOWN_STATUS;
import com.nd.smartcan.frame.util.NetWorkMonitor;
import com.nd.smartcan.stubserver.RestStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class DownloadTest {

    /** The broadcasts of one task. */
    static class Statuses extends BroadcastReceiver {
        /**
         * Every status extra in arrival order, so tests can check both order and counts.
         */
        final List<Object> heard = new ArrayList<>();
        /**
         * Overwritten by each DOWNLOADING broadcast, so after FINISH it holds the last reported
         * value; -1 means the extra was missing.
         */
        long progress;
        long total;

        @Override
        public void onReceive(Context context, Intent intent) {
            Object status = intent.getSerializableExtra(CommonDownServiceConstant.BROADCAST_DOWNLOAD_STATUS);
            heard.add(status);
            if (status == DOWNLOADING) {
                progress = intent.getLongExtra(CommonDownServiceConstant.BROADCAST_LONG_PROGRESS, -1);
                total = intent.getLongExtra(CommonDownServiceConstant.BROADCAST_LONG_TOTAL, -1);
            }
        }
    }

    final Context app = RuntimeEnvironment.getApplication();
    RestStubServer server;
    /**
     * 300000 random bytes from the fixed seed 1, so each run serves the same content, which is
     * compared byte for byte after download.
     */
    byte[] content = new byte[300000];
    ServiceController<CommonDownService> service;

    @Before
    public void start() throws Exception {
        File files = Files.createTempDirectory("files").toFile();
        new Random(1).nextBytes(content);
        Files.write(new File(files, "file.bin").toPath(), content);
        try (RandomAccessFile big = new RandomAccessFile(new File(files, "big.bin"), "rw")) {
            // 32 << 20 is 33554432 bytes, a file large enough that pause and stop orders arrive
            // while its download still runs.
            big.setLength(32 << 20);
        }
        server = RestStubServer.start(0, files);
        service = Robolectric.buildService(CommonDownService.class).create();
    }

    @After
    public void stop() {
        service.destroy();
        server.stop();
    }

    Statuses order(String url, String path, String code) {
        return order(url, path, code, false);
    }

    Statuses order(String url, String path, String code, boolean notWifi) {
        Statuses statuses = new Statuses();
        // The same url and path give the same task id, so a later order on that pair reaches the
        // same task and an earlier receiver hears its later broadcasts.
        String taskId = CommonDownServiceHelper.generateTaskId(url, path);
        // Registered before the intent is sent, so BEGIN cannot be missed.
        app.registerReceiver(statuses, new IntentFilter(taskId));
        service.withIntent(new Intent(app, CommonDownService.class)
                .putExtra(CommonDownServiceConstant.KEY_DOWN_URL, url)
                .putExtra(CommonDownServiceConstant.KEY_LOCAL_FILE_PATH, path)
                .putExtra(CommonDownServiceConstant.KEY_DOWN_ORDER_TASK_ID, taskId)
                .putExtra(CommonDownServiceConstant.KEY_IS_DOWN_IN_NOT_WIFI, notWifi)
                .putExtra(CommonDownServiceConstant.KEY_DOWN_ORDER_CODE, code)).startCommand(0, 1);
        return statuses;
    }

    /**
     * Used before negative assertions: the absence of a broadcast cannot be waited for, so the
     * service gets 300 ms before the check.
     */
    static void settle() throws InterruptedException {
        Thread.sleep(300);
        waitFor(() -> true);
    }

    @Test
    public void createOrderDownloadsAndBroadcastsItsProgress() throws Exception {
        File out = new File(app.getFilesDir(), "out/file.bin");
        Statuses statuses = order(server.url("/file.bin"), out.getPath(),
                CommonDownServiceConstant.VALUE_ORDER_CODE_STATUS_CREATE);
        waitFor(() -> statuses.heard.contains(FINISH));
        assertEquals(BEGIN, statuses.heard.get(0));
        assertTrue(statuses.heard.contains(DOWNLOADING));
        // The last DOWNLOADING broadcast reports both total and progress equal to the 300000-byte
        // length.
        assertEquals(content.length, statuses.total);
        assertEquals(content.length, statuses.progress);
        assertArrayEquals(content, Files.readAllBytes(out.toPath()));

        // Counts threads named "send thread", then creates and destroys a second service; the
        // count must return to the same value.
        long sendThreads = sendThreads();
        Robolectric.buildService(CommonDownService.class).create().destroy();
        waitFor(() -> sendThreads() == sendThreads);
    }

    static long sendThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> "send thread".equals(t.getName())).count();
    }

    @Test
    public void pauseAndStopOrdersActAndFailuresAreBroadcast() throws Exception {
        String url = server.url("/big.bin");
        String path = new File(app.getFilesDir(), "paused.bin").getPath();
        Statuses paused = order(url, path, CommonDownServiceConstant.VALUE_ORDER_CODE_STATUS_CREATE);
        // The pause comes right after the create, and after settle the 32 MiB file has not
        // finished.
        order(url, path, CommonDownServiceConstant.VALUE_ORDER_CODE_STATUS_PAUSE);
        settle();
        assertFalse(paused.heard.contains(FINISH));
        // onNotifyPostExecute is called directly with the same url and path, and only after it
        // does MANUAL_PAUSE reach the receiver.
        service.get().onNotifyPostExecute(url, path, true, path);
        waitFor(() -> paused.heard.contains(MANUAL_PAUSE));
        // A fresh create on the same pair resumes; the first receiver sees FINISH and the file
        // reaches the full 33554432 bytes.
        order(url, path, CommonDownServiceConstant.VALUE_ORDER_CODE_STATUS_CREATE);
        waitFor(() -> paused.heard.contains(FINISH));
        assertEquals(32 << 20, new File(path).length());

        File pausedThenStopped = new File(app.getFilesDir(), "pausedThenStopped.bin");
        String pausedPath = pausedThenStopped.getPath();
        Statuses before = order(url, pausedPath, CommonDownServiceConstant.VALUE_ORDER_CODE_STATUS_CREATE);
        order(url, pausedPath, CommonDownServiceConstant.VALUE_ORDER_CODE_STATUS_PAUSE);
        // Waits until the paused download has created its file, so that the stop below has a file
        // to delete.
        waitFor(pausedThenStopped::exists);
        settle();
        // The stop deletes the file and sends no broadcast to a newly registered receiver, and the
        // paused task never finishes.
        Statuses after = order(url, pausedPath, CommonDownServiceConstant.VALUE_ORDER_CODE_STATUS_STOP);
        settle();
        assertFalse(pausedThenStopped.exists());
        assertTrue(after.heard.isEmpty());
        assertFalse(before.heard.contains(FINISH));

        File twice = new File(app.getFilesDir(), "twice.bin");
        Statuses once = order(url, twice.getPath(), CommonDownServiceConstant.VALUE_ORDER_CODE_STATUS_CREATE);
        // A second create intent for the same path, without task id or not-wifi extras and with
        // start id 2.
        service.withIntent(new Intent(app, CommonDownService.class)
                .putExtra(CommonDownServiceConstant.KEY_DOWN_URL, url)
                .putExtra(CommonDownServiceConstant.KEY_LOCAL_FILE_PATH, twice.getPath())
                .putExtra(CommonDownServiceConstant.KEY_DOWN_ORDER_CODE,
                        CommonDownServiceConstant.VALUE_ORDER_CODE_STATUS_CREATE)).startCommand(0, 2);
        // Twenty DOWNLOADING broadcasts show the download is running; a single BEGIN shows the
        // duplicate create did not start a second task.
        waitFor(() -> Collections.frequency(once.heard, DOWNLOADING) >= 20);
        assertEquals(1, Collections.frequency(once.heard, BEGIN));
        order(url, twice.getPath(), CommonDownServiceConstant.VALUE_ORDER_CODE_STATUS_STOP);

        File stopped = new File(app.getFilesDir(), "stopped.bin");
        Statuses stop = order(url, stopped.getPath(), CommonDownServiceConstant.VALUE_ORDER_CODE_STATUS_CREATE);
        order(url, stopped.getPath(), CommonDownServiceConstant.VALUE_ORDER_CODE_STATUS_STOP);
        settle();
        assertFalse(stop.heard.contains(FINISH));
        // The file is removed some time after the stop, so this is polled rather than checked
        // once.
        waitFor(() -> !stopped.exists());

        // An empty URL yields no broadcast; this is checked only after the missing file's FAIL
        // arrives, which gives the service time to act on both orders.
        Statuses empty = order("", stopped.getPath(), CommonDownServiceConstant.VALUE_ORDER_CODE_STATUS_CREATE);
        // /files/missing.bin does not exist on the server, so the task ends in FAIL.
        Statuses missing = order(server.url("/files/missing.bin"), stopped.getPath(),
                CommonDownServiceConstant.VALUE_ORDER_CODE_STATUS_CREATE);
        waitFor(() -> missing.heard.contains(FAIL));
        assertTrue(empty.heard.isEmpty());
    }

    @Test
    public void networkChangesReachTheServiceThroughNetWorkMonitor() throws Exception {
        String url = server.url("/file.bin");
        // Orders with a null code; the first may run off wifi and the second may not.
        Statuses anyNetwork = order(url, new File(app.getFilesDir(), "any.bin").getPath(), null, true);
        Statuses wifiOnly = order(url, new File(app.getFilesDir(), "wifi.bin").getPath(), null, false);
        // Reporting a mobile connection starts only the task allowed off wifi; wifiOnly stays
        // silent through settle.
        NetWorkMonitor.instance().setCurrentType(ConnectivityManager.TYPE_MOBILE);
        NetWorkMonitor.instance().networkConnected();
        waitFor(() -> anyNetwork.heard.contains(FINISH));
        settle();
        assertTrue(wifiOnly.heard.isEmpty());

        Statuses big = order(server.url("/big.bin"), new File(app.getFilesDir(), "big.bin").getPath(),
                CommonDownServiceConstant.VALUE_ORDER_CODE_STATUS_CREATE, true);
        // Losing the network holds the 32 MiB download, so it does not finish.
        NetWorkMonitor.instance().networkDisconnected();
        settle();
        assertFalse(big.heard.contains(FINISH));
        // Switching to a connected wifi network lets both held tasks finish, the wifi-only one and
        // the large one.
        NetWorkMonitor.instance().setCurrentType(ConnectivityManager.TYPE_WIFI);
        NetWorkMonitor.instance().networkConnected();
        waitFor(() -> wifiOnly.heard.contains(FINISH) && big.heard.contains(FINISH));
    }

    @Test
    public void networkChangesFollowTheWifiAndMobileRules() {
        // Eight beans keyed by not-wifi flag plus status name, for example "trueWAIT", one for
        // each pairing.
        Map<String, DownBean> tasks = new HashMap<>();
        DOWN_STATUS[] statuses = {DOWN_STATUS.WAIT, DOWN_STATUS.AUTO_PAUSE, DOWN_STATUS.MANUAL_PAUSE, DOWN_STATUS.DOWNING};
        for (boolean notWifi : new boolean[] {true, false}) {
            for (DOWN_STATUS status : statuses) {
                DownBean bean = new DownBean();
                bean.setTaskId(notWifi + "" + status);
                bean.setDownUrl(server.url("/file.bin"));
                bean.setLocalPath(new File(app.getFilesDir(), bean.getTaskId()).getPath());
                bean.setDownInNotWifi(notWifi);
                bean.setStatus(status);
                tasks.put(bean.getTaskId(), bean);
            }
        }
        // On mobile, beans allowed off wifi go from WAIT or AUTO_PAUSE to DOWNING, and wifi-only
        // beans go from DOWNING to AUTO_PAUSE; MANUAL_PAUSE is unchanged.
        CommonDownServiceHelper.dealMobile(tasks, service.get());
        assertEquals("DOWNING DOWNING MANUAL_PAUSE DOWNING WAIT AUTO_PAUSE MANUAL_PAUSE AUTO_PAUSE", describe(tasks));
        // On wifi every bean that is not MANUAL_PAUSE becomes DOWNING, whatever its flag.
        CommonDownServiceHelper.dealWifi(tasks, service.get());
        assertEquals("DOWNING DOWNING MANUAL_PAUSE DOWNING DOWNING DOWNING MANUAL_PAUSE DOWNING", describe(tasks));
        // Set back to WAIT so that the no-network rule is also seen on a waiting bean.
        tasks.get("trueWAIT").setStatus(DOWN_STATUS.WAIT);
        // With no network, DOWNING and AUTO_PAUSE beans become AUTO_PAUSE, while WAIT and
        // MANUAL_PAUSE stay as they are.
        CommonDownServiceHelper.dealNetworkUnused(tasks);
        assertEquals("WAIT AUTO_PAUSE MANUAL_PAUSE AUTO_PAUSE AUTO_PAUSE AUTO_PAUSE MANUAL_PAUSE AUTO_PAUSE",
                describe(tasks));
    }

    /**
     * Lists the statuses in a fixed order, the not-wifi beans first, each group as WAIT,
     * AUTO_PAUSE, MANUAL_PAUSE, DOWNING, separated by single spaces.
     */
    static String describe(Map<String, DownBean> tasks) {
        StringBuilder sb = new StringBuilder();
        for (String notWifi : new String[] {"true", "false"}) {
            for (String status : new String[] {"WAIT", "AUTO_PAUSE", "MANUAL_PAUSE", "DOWNING"}) {
                sb.append(sb.length() == 0 ? "" : " ").append(tasks.get(notWifi + status).getStatus());
            }
        }
        return sb.toString();
    }
}
