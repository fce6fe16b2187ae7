/*
 * Exercises CacheDao against a stub REST server seeded with five users: ids 1 to 5, names a to e,
 * ages 40, 10, 30, 20 and 50. It covers listing from cache and then server page by page, failures,
 * detail reads, queries over cached rows, and the pending queue. That queue holds posts while the
 * server is down or no one is signed in, and sends them on reconnect or login. UserCacheDao reads
 * the server's /users with a page size of 2, keyed by id and sorted by age. Heard records what the
 * listeners receive. drainWorker waits for the data layer's worker thread to finish its queued
 * tasks.
 */
package com.nd.smartcan.frame.dao;

import static com.nd.smartcan.frame.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Handler;
import android.os.Looper;

import com.nd.smartcan.core.restful.ClientResource;
import com.nd.smartcan.datalayer.cache.Api;
import com.nd.smartcan.datalayer.tools.WorkerThread;
import com.nd.smartcan.frame.TestApp;
import com.nd.smartcan.frame.dao.CacheDefine.IDataRetrieveListener;
import com.nd.smartcan.frame.dao.CacheDefine.IListDataRetrieveListener;
import com.nd.smartcan.frame.exception.DaoException;
import com.nd.smartcan.frame.model.DataSourceDefine;
import com.nd.smartcan.frame.util.DataLayerAdapter;
import com.nd.smartcan.frame.util.IMember;
import com.nd.smartcan.frame.util.NetWorkMonitor;
import com.nd.smartcan.stubserver.RestStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class CacheDaoTest {

    class UserCacheDao extends CacheDao<User> {
        /**
         * Package-visible so a test can change it. Setting it after construction but before the
         * first list still takes effect, as the cache-query test relies on.
         */
        int pageSize = 2;

        /**
         * Null for list tests, or a user id such as "3" for detail reads.
         */
        UserCacheDao(String id) {
            super(id);
        }

        @Override
        protected String getResourceUri() {
            return server.url("/users");
        }

        @Override
        protected DataSourceDefine getDefaultListDefine() {
            return newListDefine().withKeyField("id").withSortField("age").withPagesize(pageSize);
        }
    }

    /** Hears a list or a detail on the main thread. */
    static class Heard implements IListDataRetrieveListener<User>, IDataRetrieveListener<User> {
        /**
         * Each callback appends one list of names, so the number of entries counts the calls.
         */
        final List<List<String>> cache = new ArrayList<>();
        final List<List<String>> server = new ArrayList<>();
        /**
         * The info map of the last server answer; the list test reads its "count".
         */
        Map<String, Object> global;
        List<User> cached;
        Exception error;
        /**
         * Only done() sets this, and a failed request leaves it false.
         */
        boolean done;

        @Override
        public void onCacheDataRetrieve(List<User> result, Map<String, Object> info, boolean bFromServer) {
            cache.add(names(result));
            cached = result;
        }

        @Override
        public void onServerDataRetrieve(List<User> result, Map<String, Object> info) {
            server.add(names(result));
            global = info;
        }

        @Override
        public void onCacheDataRetrieve(User result, boolean bFromServer) {
            cache.add(List.of(result.name));
        }

        @Override
        public void onServerDataRetrieve(User result) {
            server.add(List.of(result.name));
        }

        @Override
        public void done() {
            done = true;
        }

        @Override
        public void onException(Exception e) {
            error = e;
        }

        @Override
        public Handler getCallBackLooperHandler() {
            // Callbacks arrive through the main looper, which waitFor idles.
            return new Handler(Looper.getMainLooper());
        }
    }

    static List<String> names(List<User> users) {
        return users.stream().map(u -> u.name).collect(Collectors.toList());
    }

    RestStubServer server;

    @Before
    public void startServer() throws Exception {
        server = RestStubServer.start(0, null);
        // Sorted by age the names read b, d, c, a, e, while the server answers in id order a, b,
        // c, d, e.
        String[][] users = {{"1", "a", "40"}, {"2", "b", "10"}, {"3", "c", "30"}, {"4", "d", "20"}, {"5", "e", "50"}};
        for (String[] u : users) {
            send("POST", server.url("/users"), new User(u[0], u[1], Integer.parseInt(u[2])));
        }
    }

    @After
    public void stopServer() {
        // Waits for queued worker tasks first, so none of them hits a stopped server or runs into
        // the next test.
        drainWorker();
        server.stop();
    }

    /**
     * Only "PUT" is special; any other method string is sent as a POST.
     */
    static void send(String method, String url, Object body) {
        ClientResource cr = new ClientResource(url);
        cr.addField(body);
        if ("PUT".equals(method)) {
            cr.put(String.class);
        } else {
            cr.post(String.class);
        }
    }

    static void drainWorker() {
        CountDownLatch latch = new CountDownLatch(1);
        // The test relies on every task posted earlier having run once this one has.
        WorkerThread.post(latch::countDown);
        waitFor(() -> latch.getCount() == 0);
    }

    static Heard list(UserCacheDao dao, boolean force) {
        Heard heard = new Heard();
        dao.list(heard, null, force);
        // Also stops on an error, because a failed request never calls done.
        waitFor(() -> heard.done || heard.error != null);
        return heard;
    }

    @Test
    public void listGivesCachedRowsThenTheServersPageByPage() throws Exception {
        UserCacheDao dao = new UserCacheDao(null);
        assertEquals(2, dao.getListPageSize());
        // With an empty cache there is no cache callback and one server page, a and b; "count" 5
        // is the server's total.
        Heard first = list(dao, false);
        assertTrue(first.cache.isEmpty());
        assertEquals(List.of(List.of("a", "b")), first.server);
        assertEquals(5, first.global.get("count"));

        Heard next = new Heard();
        // nextPage answers with the rows so far plus the next two: a, b, c, d.
        dao.nextPage(next);
        waitFor(() -> next.done);
        assertEquals(List.of(List.of("a", "b", "c", "d")), next.server);

        Heard second = list(dao, false);
        // The cache now holds the four fetched rows, read back in age order b 10, d 20, c 30, a
        // 40; the server again answers the first page, a and b.
        assertEquals(List.of(List.of("b", "d", "c", "a")), second.cache);
        assertEquals(List.of(List.of("a", "b")), second.server);
        assertEquals(List.of("b", "d", "c", "a"), names(second.cached));

        // The blocking list without force answers from the cache: b then a, the first page's rows
        // in age order.
        assertEquals(List.of("b", "a"), names(dao.list(null, false)));
        send("PUT", server.url("/users/2"), new User("2", "b2", 10));
        // Forcing goes to the server, which now returns the edited b2, in id order.
        assertEquals(List.of("a", "b2"), names(dao.list(null, true)));
        // The data layer's forced nextPage gives the next two, c and d.
        assertEquals(List.of("c", "d"), names(dao.getDefaultListDataLayer().nextPage(true)));
    }

    @Test
    public void aFailedServerRequestGivesDaoExceptionAndNoDone() {
        UserCacheDao dao = new UserCacheDao(null);
        // Fills the cache first, so the failing list below still gets one cache callback.
        list(dao, false);
        server.stop();
        Heard heard = list(dao, false);
        assertEquals(1, heard.cache.size());
        // The stopped server shows up as a DaoException with code CLIENT_RESOURCE_EXCEPTION.
        assertEquals(DaoException.CLIENT_RESOURCE_EXCEPTION, ((DaoException) heard.error).getCode());
        drainWorker();
        waitFor(() -> true);
        assertFalse(heard.done);
        try {
            // The blocking forced list throws the same code rather than falling back to the cache.
            dao.list(null, true);
            fail();
        } catch (DaoException e) {
            assertEquals(DaoException.CLIENT_RESOURCE_EXCEPTION, e.getCode());
        }
    }

    @Test
    public void detailComesFromTheServerThenFromTheCache() throws Exception {
        UserCacheDao dao = new UserCacheDao("3");
        // The first get reads user 3 from the server. After the server copy changes, get still
        // answers c from the cache.
        assertEquals("c", dao.get(null).name);
        send("PUT", server.url("/users/3"), new User("3", "c2", 30));
        assertEquals("c", dao.get(null).name);
        Heard heard = new Heard();
        // The listener form gives the cached c first, then the server's c2, and afterwards the
        // cache holds c2.
        dao.get(heard, null, false);
        waitFor(() -> heard.done);
        assertEquals(List.of(List.of("c")), heard.cache);
        assertEquals(List.of(List.of("c2")), heard.server);
        assertEquals("c2", dao.getDetailCache(server.url("/users/3")).name);
        dao.clearDetailCache();
        assertNull(dao.getDetailCache(server.url("/users/3")));
    }

    @Test
    public void cacheQueriesAnswerFromTheCachedRows() throws Exception {
        UserCacheDao dao = new UserCacheDao("3");
        // A page size of 0 leads the list below to cache all six users.
        dao.pageSize = 0;
        send("POST", server.url("/users"), new User("6", "007", 100));
        dao.list(null, true);
        // The name is "cache_" plus the entity's full class name with dots turned into
        // underscores.
        assertEquals("cache_com_nd_smartcan_frame_dao_User", dao.getCacheTableName());
        // The JSON gives field equalities; age 30 matches only c.
        assertEquals(List.of("c"), names(dao.searhListCache("{\"age\":30}", 0, 0)));
        // In these calls the two ints act as a 1-based page and its size. Page 2 of size 2 over b,
        // d, c, a, e, 007 gives c and a.
        assertEquals(List.of("c", "a"), names(dao.searhListCache(null, 2, 2)));
        // Every field named in the JSON must match.
        assertEquals(List.of("a"), names(dao.searhListCache("{\"name\":\"a\",\"id\":\"1\"}", 1, 10)));
        // A field the rows lack gives an empty list rather than an error.
        assertTrue(dao.searhListCache("{\"nickname\":\"a\"}", 0, 0).isEmpty());
        assertEquals("d", dao.searchListField("name", "{\"id\":\"4\"}"));
        assertEquals("007", dao.searchListField("name", "{\"id\":\"6\"}"));
        // Matches are on whole values: no row is named exactly "7".
        assertEquals(0, dao.searchCountForListCache("{\"name\":\"7\"}"));
        // An expression such as max(age) is also accepted, and the answer comes back as a string:
        // the highest age, 100, gives "100".
        assertEquals("100", dao.searchListField("max(age)", null));
        assertEquals(6, dao.searchCountForListCache(null));
        // The quote is matched as part of the value, so this name matches no row.
        assertEquals(0, dao.searchCountForListCache("{\"name\":\"x' OR '1'='1\"}"));
        // Gives user 3, the id this DAO was built with.
        assertEquals("c", dao.getFromListCache().name);
        dao.clearListCache();
        assertEquals(0, dao.searchCountForListCache(null));
    }

    @Test
    public void pendingPostsAreQueuedDedupedAndSentAgainOnReconnect() throws Exception {
        UserCacheDao dao = new UserCacheDao(null);
        // With the server up, the worker sends the queued post, leaving the queue empty and user 6
        // readable from the server.
        assertTrue(dao.postWithPendingQueue(new User("6", "f", 1), null, "k1"));
        drainWorker();
        assertEquals(0, dao.getPendingRequestCount());
        assertEquals("f", dao.get(server.url("/users/6"), null, User.class).name);

        // The port is kept so the server can come back at the same URL that the queued requests
        // use.
        int port = server.getPort();
        server.stop();
        // With the server down the post stays queued. A second post under key k2 is refused while
        // duplicates are off and accepted once they are allowed.
        assertTrue(dao.postWithPendingQueue(new User("7", "g", 1), null, "k2"));
        assertFalse(dao.postWithPendingQueue(new User("7", "g", 1), null, "k2"));
        dao.setPendingAllowDuplicate(true);
        assertTrue(dao.postWithPendingQueue(new User("8", "h", 1), null, "k2"));
        drainWorker();
        assertEquals(2, dao.getPendingRequestCount());
        // Page 1 of size 10 gives both queued posts in order; page 2 of size 1 gives only the
        // second, h.
        assertEquals(List.of("g", "h"), names(dao.listPendingRequest(1, 10)));
        assertEquals(List.of("h"), names(dao.listPendingRequest(2, 1)));

        server = RestStubServer.start(port, null);
        // Reporting a connection makes the queue send its posts; after draining, none remain and
        // user 8 is on the server.
        NetWorkMonitor.instance().networkConnected();
        drainWorker();
        assertEquals(0, dao.getPendingRequestCount());
        assertEquals("h", dao.get(server.url("/users/8"), null, User.class).name);
    }

    @Test
    public void pendingPostsWaitForLoginAndClearTheRelatedCache() {
        UserCacheDao dao = new UserCacheDao(null);
        // Fills the list cache with the first page of two rows.
        dao.list(new Heard(), null, true);
        drainWorker();
        assertEquals(2, dao.searchCountForListCache(null));
        // With this setup the queued post waits for a signed-in member, and once it is sent the
        // list cache is emptied, as the counts below show.
        dao.enablePendingQueueForPost(dao.getApi(), false, true, dao.getApi());
        assertTrue(dao.postWithPendingQueue(new User("9", "i", 1), null, "k"));
        drainWorker();
        // Still queued even though the server is up, because no member is set.
        assertEquals(1, dao.getPendingRequestCount());
        DataLayerAdapter.setMember(new IMember() {
        });
        try {
            // With a member set, bringing the app to the foreground lets the worker send the post.
            // The member is cleared in finally, so later tests run with no one signed in.
            WorkerThread.appToForeground();
            drainWorker();
        } finally {
            DataLayerAdapter.setMember(null);
        }
        assertEquals(0, dao.getPendingRequestCount());
        assertEquals(0, dao.searchCountForListCache(null));
    }

    @Test
    public void pendingPostsCanBeDeletedAndTheQueueDisabled() {
        UserCacheDao dao = new UserCacheDao(null);
        server.stop();
        // Two posts carry the reference type r1 and one carries none. The server is down, so all
        // three stay queued.
        dao.postWithPendingQueue(new User(null, "x", 1), null, "a", "r1");
        dao.postWithPendingQueue(new User(null, "y", 1), null, "b", "r1");
        dao.postWithPendingQueue(new User(null, "z", 1), null, "c");
        drainWorker();
        assertEquals(2, dao.getPendingRequestCount("r1"));
        // Deleting by key removes one r1 post, deleting by r1 removes the other, and the
        // no-argument form leaves the queue empty.
        dao.deletePendingRequestByKey("a");
        assertEquals(1, dao.getPendingRequestCount("r1"));
        dao.deletePendingRequestByReferenceType("r1");
        assertEquals(0, dao.getPendingRequestCount("r1"));
        dao.deletePendingRequestByReferenceType();
        assertEquals(0, dao.getPendingRequestCount());
        dao.disablePendingQueueForPost();
        // Once the queue is disabled, postWithPendingQueue returns false.
        assertFalse(dao.postWithPendingQueue(new User(null, "w", 1), null, "d"));
    }
}
