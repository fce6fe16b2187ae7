package com.nd.smartcan.frame.command;

import static com.nd.smartcan.frame.TestSupport.onMainThread;
import static com.nd.smartcan.frame.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nd.smartcan.frame.command.policy.HandlePolicyImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {

    /** Records what a callback heard, and on which thread. */
    static class Recorder<T> implements CommandCallback<T> {
        volatile T result;
        volatile Exception error;
        volatile boolean called;
        volatile boolean onMain;

        @Override
        public void onSuccess(T r) {
            result = r;
            onMain = onMainThread();
            called = true;
        }

        @Override
        public void onFail(Exception e) {
            error = e;
            onMain = onMainThread();
            called = true;
        }
    }

    static class Work extends RequestCommand<String> {
        final CountDownLatch release = new CountDownLatch(1);
        volatile Thread thread;
        final Exception failure;

        Work(Exception failure) {
            this.failure = failure;
        }

        @Override
        public String execute() throws Exception {
            thread = Thread.currentThread();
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
        ok.release.countDown();
        Recorder<String> okCallback = new Recorder<>();
        ok.post(okCallback);
        Exception boom = new IllegalStateException("boom");
        Work failing = new Work(boom);
        failing.release.countDown();
        Recorder<String> failCallback = new Recorder<>();
        failing.post(failCallback, HandlePolicyImpl.REQUEST);
        waitFor(() -> okCallback.called && failCallback.called);

        assertEquals("done", okCallback.result);
        assertTrue(okCallback.onMain);
        assertFalse(ok.thread == Thread.currentThread());
        assertSame(boom, failCallback.error);
        assertTrue(failCallback.onMain);
    }

    @Test
    public void instantPolicyRunsOnItsOwnExecutorAndCancelStopsTheCallback() throws Exception {
        Work work = new Work(null);
        Recorder<String> callback = new Recorder<>();
        work.post(callback, HandlePolicyImpl.INSTANT);
        waitFor(() -> work.thread != null);
        assertTrue(work.thread.getName().startsWith("pool-"));
        work.cancel();
        work.release.countDown();
        Thread.sleep(100);
        waitFor(() -> true);
        assertFalse(callback.called);
        assertNull(callback.result);
    }
}
