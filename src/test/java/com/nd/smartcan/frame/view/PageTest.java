/*
 * Robolectric tests of SmartCanActivity and SmartCanFragment. They check that the activity runs
 * onBaseCreate before afterCreate, that findView and findById find text1 in simple_list_item_1,
 * and that commands posted through postCommand deliver their result to a Recorder while the page
 * runs. A result that arrives after the page has stopped must not reach its callback, and commands
 * work again once the page restarts and resumes.
 */
package com.nd.smartcan.frame.view;

import static com.nd.smartcan.frame.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nd.smartcan.frame.command.CommandTest.Recorder;
import com.nd.smartcan.frame.command.CommandTest.Work;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageTest {

    public static class TestActivity extends SmartCanActivity {
        final List<String> hooks = new ArrayList<>();
        TextView text;

        @Override
        protected void onBaseCreate(Bundle savedInstanceState) {
            hooks.add("base");
            setContentView(android.R.layout.simple_list_item_1);
        }

        @Override
        protected void afterCreate(Bundle savedInstanceState) {
            hooks.add("after");
            text = findView(android.R.id.text1);
        }
    }

    public static class TestFragment extends SmartCanFragment {
        View root;
        TextView text;

        @Override
        protected int getViewLayout() {
            return android.R.layout.simple_list_item_1;
        }

        @Override
        protected void afterCreate(View root, Bundle savedInstanceState) {
            this.root = root;
            text = findById(android.R.id.text1);
        }
    }

    /**
     * The Recorder passed as callback records whether it was called and with what result.
     */
    static Recorder<String> post(Object page, Work work) {
        Recorder<String> callback = new Recorder<>();
        if (page instanceof SmartCanActivity) {
            ((SmartCanActivity) page).postCommand(work, callback);
        } else {
            ((SmartCanFragment) page).postCommand(work, callback);
        }
        return callback;
    }

    static Recorder<String> finished(Object page) {
        // release is counted down before posting, so the work need not wait to finish.
        Work work = new Work(null);
        work.release.countDown();
        Recorder<String> callback = post(page, work);
        waitFor(() -> callback.called);
        return callback;
    }

    static void assertStoppedPageGetsNothing(ActivityController<TestActivity> controller, Object page)
            throws Exception {
        // The work is held on its latch until the page is paused and stopped, so its result
        // arrives only after the stop.
        Work late = new Work(null);
        Recorder<String> callback = post(page, late);
        controller.pause().stop();
        late.release.countDown();
        // The sleep and waitFor give a late result time to arrive before the check that it never
        // reached the callback.
        Thread.sleep(100);
        waitFor(() -> true);
        assertFalse(callback.called);
        // After restart and resume, a new command must deliver "done" again.
        controller.restart().resume();
        assertEquals("done", finished(page).result);
    }

    @Test
    public void activityRunsItsHooksAndCommandsUntilItStops() throws Exception {
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
        TestActivity activity = controller.get();
        assertEquals(List.of("base", "after"), activity.hooks);
        assertNotNull(activity.text);
        assertEquals("done", finished(activity).result);
        assertStoppedPageGetsNothing(controller, activity);
    }

    @Test
    public void fragmentFindsItsViewsAndRunsCommandsUntilItStops() throws Exception {
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
        TestFragment fragment = new TestFragment();
        // Before the fragment is attached there is no view, so findById answers null.
        assertNull(fragment.findById(android.R.id.text1));
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        // executePendingTransactions creates the fragment's view now, so root and text are set
        // before the assertions.
        controller.get().getSupportFragmentManager().executePendingTransactions();
        assertNotNull(fragment.root);
        assertNotNull(fragment.text);
        assertEquals("done", finished(fragment).result);
        assertStoppedPageGetsNothing(controller, fragment);
    }
}
