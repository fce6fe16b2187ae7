/*
 * Checks how commands are run. A request command's result or exception must reach its callback on
 * the main thread while execute runs on another thread. The executor comes from the policy first,
 * then the command, then the default. Cancelling before the result must suppress the callback. A
 * retrieve-data command must run at once with the arguments it is posted with. Recorder captures
 * what a callback hears and on which thread. Work blocks on a latch, so each test decides when it
 * finishes, fails or is cancelled.
 */
package com.nd.smartcan.frame.command;

import static com.nd.smartcan.frame.TestSupport.onMainThread;
import static com.nd.smartcan.frame.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nd.smartcan.frame.command.policy.HandlePolicyImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {

    /** Records what a callback heard, and on which thread. */
    public static class Recorder<T> implements CommandCallback<T> {
        /**
         * Volatile, because a callback writes these fields and the waiting test reads them,
         * possibly on different threads.
         */
        public volatile T result;
        volatile Exception error;
        public volatile boolean called;
        volatile boolean onMain;

        @Override
        public void onSuccess(T r) {
            result = r;
            onMain = onMainThread();
            // called is written last, so a reader that sees it true also sees the result and the
            // thread flag.
            called = true;
        }

        @Override
        public void onFail(Exception e) {
            error = e;
            onMain = onMainThread();
            called = true;
        }
    }

    /** Waits for release, then answers "done" or throws its failure. */
    public static class Work extends RequestCommand<String> {
        public final CountDownLatch release = new CountDownLatch(1);
        volatile Thread thread;
        final Exception failure;
        /**
         * Null makes getExecutor return null, which leaves the choice to the policy or the default
         * pool.
         */
        Executor own;

        public Work(Exception failure) {
            this.failure = failure;
        }

        @Override
        public Executor getExecutor() {
            return own;
        }

        @Override
        public String execute() throws Exception {
            thread = Thread.currentThread();
            // Blocks until the test counts the latch down, so a test can cancel while execute is
            // still running.
            release.await();
            if (failure != null) {
                throw failure;
            }
            return "done";
        }
    }

    @Test
    public void requestCommandReachesOnSuccessAndOnFailOnTheMainThread() {
        Work ok = new Work(null);
        // Released before posting, so execute returns straight away.
        ok.release.countDown();
        Recorder<String> okCallback = new Recorder<>();
        ok.post(okCallback);
        Exception boom = new IllegalStateException("boom");
        Work failing = new Work(boom);
        failing.release.countDown();
        Recorder<String> failCallback = new Recorder<>();
        // As the next test shows, REQUEST leaves the executor to the command, while INSTANT
        // supplies one of its own.
        failing.post(failCallback, HandlePolicyImpl.REQUEST);
        waitFor(() -> okCallback.called && failCallback.called);

        assertEquals("done", okCallback.result);
        assertTrue(okCallback.onMain);
        // execute ran on a thread other than the test's.
        assertFalse(ok.thread == Thread.currentThread());
        assertSame(boom, failCallback.error);
        assertTrue(failCallback.onMain);
    }

    @Test
    public void thePolicysExecutorWinsThenTheCommandsThenTheDefault() {
        AtomicInteger ownUsed = new AtomicInteger();
        Work[] works = new Work[3];
        for (int i = 0; i < 3; i++) {
            works[i] = new Work(null);
            // Each command's own executor counts its use and runs the task on a new thread named
            // "own".
            works[i].own = r -> {
                ownUsed.incrementAndGet();
                new Thread(r, "own").start();
            };
            works[i].release.countDown();
        }
        // The third command has no executor and no policy, so the default pool runs it.
        works[2].own = null;
        Recorder<String> a = new Recorder<>();
        Recorder<String> b = new Recorder<>();
        Recorder<String> c = new Recorder<>();
        works[0].post(a, HandlePolicyImpl.INSTANT);
        works[1].post(b, HandlePolicyImpl.REQUEST);
        works[2].post(c);
        waitFor(() -> a.called && b.called && c.called);
        // Only works[1] used its own executor: INSTANT's executor overrode works[0]'s, and
        // works[2] had none.
        assertEquals(1, ownUsed.get());
        assertEquals("own", works[1].thread.getName());
        assertFalse(works[0].thread.getName().equals("own"));
        assertFalse(works[2].thread.getName().equals("own"));
    }

    @Test
    public void cancelBeforeTheResultMeansNoCallback() throws Exception {
        Work work = new Work(null);
        Recorder<String> callback = new Recorder<>();
        work.post(callback);
        // Waits until execute has started and is blocked, so the cancel hits a running command.
        waitFor(() -> work.thread != null);
        work.cancel();
        work.release.countDown();
        // Gives the released task time to finish and post its result before the check that no
        // callback ran.
        Thread.sleep(100);
        waitFor(() -> true);
        assertFalse(callback.called);
    }

    @Test
    public void retrieveDataCommandRunsAtOnceWithItsArguments() {
        final Object[] got = new Object[3];
        RetrieveDataCommand<String> command = new RetrieveDataCommand<String>() {
            @Override
            public void retrieveData(String listener, Map<String, Object> param, boolean force) {
                got[0] = listener;
                got[1] = param;
                got[2] = force;
            }
        };
        Map<String, Object> param = Collections.singletonMap("page", 2);
        // The checks follow post directly with no waiting, because post runs retrieveData at once
        // with these arguments.
        command.post("listener", param, true);
        assertEquals("listener", got[0]);
        assertSame(param, got[1]);
        assertEquals(true, got[2]);
        // The assertion below expects got[0] still to be "listener", so neither nextPage with
        // "other" nor cancel passes "other" to retrieveData.
        command.nextPage("other");
        command.cancel();
        assertEquals("listener", got[0]);
    }
}
