/*
 * Exercises the JSON-text cache DAO against a stub REST server seeded with five users. It covers
 * synchronous calls that return JSON strings and listener calls that report cache and server
 * results separately. Each test gets a fresh server in startServer, and stopServer drains the
 * shared worker before stopping it. Paging state is keyed by the group name passed last, so calls
 * that share a group ("page-1", "detail-1") build on one another in order.
 */
package com.nd.smartcan.frame.dao;

import static com.nd.smartcan.frame.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Handler;

import com.nd.smartcan.frame.TestApp;
import com.nd.smartcan.frame.exception.DaoException;
import com.nd.smartcan.stubserver.RestStubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class JSCacheDaoTest {

    static final String REQ = "{\"page_size\":2,\"key_field\":\"id\",\"sort_field\":\"age\"}";
    static final String NEXT = "{\"page_size\":2,\"key_field\":\"id\",\"sort_field\":\"age\",\"next_page\":true}";

    /** Hears JSON text, on the worker thread. */
    static class Heard implements IJSDataRetrieveListener {
        /**
         * Source text of each cache callback in arrival order; index 0 is the first cache answer.
         */
        final List<String> cache = new ArrayList<>();
        final List<String> server = new ArrayList<>();
        volatile Exception error;
        volatile boolean done;
        /**
         * Boxed so that null means no cache callback has come yet; the test expects FALSE after a
         * list call that still goes on to the server.
         */
        volatile Boolean isFinal;

        @Override
        public void onCacheDataRetrieve(String source, String data, boolean isFinal) {
            cache.add(source);
            this.isFinal = isFinal;
        }

        @Override
        public void onServerDataRetrieve(String source, String data) {
            server.add(source);
        }

        @Override
        public void onException(Exception e) {
            error = e;
        }

        @Override
        public Handler getCallBackLooperHandler() {
            // The listener gives no handler for posting callbacks.
            return null;
        }

        @Override
        public void done() {
            // Tests poll this flag with waitFor before reading the collected lists.
            done = true;
        }
    }

    RestStubServer server;
    String users;

    @Before
    public void startServer() throws Exception {
        server = RestStubServer.start(0, null);
        users = server.url("/users");
        // Users 1 to 5 get names n1 to n5 and ages 50 - i, so n1 is 49 and n5 is 45; later
        // assertions rely on these ages.
        for (int i = 1; i <= 5; i++) {
            CacheDaoTest.send("POST", users, new User(String.valueOf(i), "n" + i, 50 - i));
        }
    }

    @After
    public void stopServer() {
        CacheDaoTest.drainWorker();
        server.stop();
    }

    @Test
    public void listsAndDetailsComeAsJsonText() throws Exception {
        JSCacheDao js = new JSCacheDao("2");
        // Page size 2 returns the first two users with n1 first; the second argument is not
        // expected to change the result.
        JSONArray page = new JSONArray(js.list(users, "{\"unused\":1}", REQ, false, "page-1"));
        assertEquals(2, page.length());
        assertEquals("n1", page.getJSONObject(0).getString("name"));
        // A request with next_page true in the same "page-1" group continues from the first page,
        // so the next page starts at n3.
        assertEquals("n3", new JSONArray(js.list(users, null, NEXT, false, "page-1")).getJSONObject(0).getString("name"));

        Heard heard = new Heard();
        js.list(users, heard, null, REQ, false, "page-1");
        waitFor(() -> heard.done);
        // By now "page-1" holds both synchronous pages, so the cache callback carries 4 items with
        // isFinal false, followed by a 2-item server answer for the first page.
        assertEquals(4, new JSONArray(heard.cache.get(0)).length());
        assertEquals(Boolean.FALSE, heard.isFinal);
        assertEquals(2, new JSONArray(heard.server.get(0)).length());
        Heard next = new Heard();
        js.list(users, next, null, NEXT, false, "page-1");
        waitFor(() -> next.done);
        // After the next_page call the server callback holds 4 items, the first two pages
        // together.
        assertEquals(4, new JSONArray(next.server.get(0)).length());

        // The condition {"age":46} matches only n4, whose age is 50 - 4.
        List<String> young = js.searhListCache("{\"age\":46}", 0, 0, "page-1");
        assertEquals("n4", new JSONObject(young.get(0)).getString("name"));
        // Asserted to be n2 at this point in the sequence.
        assertEquals("n2", new JSONObject(js.getFromListCache()).getString("name"));
        js.clearListCache();
        // After clearListCache, a search with no condition finds nothing in "page-1".
        assertTrue(js.searhListCache(null, 0, 0, "page-1").isEmpty());

        // recycle comes before the detail calls, and the same instance is then used for
        // "detail-1".
        js.recycle();
        assertEquals("n2", new JSONObject(js.get(users + "/2", "{}", false, "detail-1")).getString("name"));
        Heard detail = new Heard();
        js.get(users + "/2", detail, null, true, "detail-1");
        waitFor(() -> detail.done);
        assertEquals("n2", new JSONObject(detail.server.get(0)).getString("name"));
        js.clearDetailCache();
        // A separate default-constructed DAO under group "detail-2"; with limit 1 the collection
        // answer has one element in items.
        JSONObject limited = new JSONObject(new JSCacheDao().get(users, "{\"limit\":1}", true, "detail-2"));
        assertEquals(1, limited.getJSONArray("items").length());
    }

    @Test
    public void parameterErrorsAreThrownOrReportedAsTheCodeSays() throws Exception {
        JSCacheDao js = new JSCacheDao();
        // The synchronous list returns null rather than throwing for a request without key_field,
        // for text that is not JSON, and for an empty group name.
        assertNull(js.list(users, null, "{\"page_size\":2}", false, "g"));
        assertNull(js.list(users, null, "not json", false, "g"));
        assertNull(js.list(users, null, REQ, false, ""));
        // A null group name on get likewise gives null.
        assertNull(js.get(users + "/1", null, false, null));
        // Both async overloads, list at i 0 and get at i 1, throw DaoException with code -1 when
        // the listener is null.
        for (int i = 0; i < 2; i++) {
            try {
                if (i == 0) {
                    js.list(users, null, null, REQ, false, "g");
                } else {
                    js.get(users, null, null, false, "g");
                }
                fail();
            } catch (DaoException e) {
                assertEquals(-1, e.getCode());
            }
        }
        Heard heard = new Heard();
        // With a listener, bad input is reported through onException with code -2 instead; the
        // error is read with no waitFor, so the report arrives before the call returns.
        js.list(users, heard, null, "{}", false, "g");
        assertEquals(-2, ((DaoException) heard.error).getCode());
        // Cleared so that the second assertion sees only the error from the get with an empty
        // group.
        heard.error = null;
        js.get(users, heard, null, false, "");
        assertEquals(-2, ((DaoException) heard.error).getCode());
    }
}
