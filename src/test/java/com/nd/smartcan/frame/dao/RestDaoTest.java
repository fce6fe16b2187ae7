/*
 * Tests the typed REST DAO, its JSON-text counterpart and the underlying client resource against a
 * fresh stub server per test. UserDao points at the server's /users collection unless its uri
 * field is set. The id passed to its constructor selects one record for get, put, patch and
 * delete. Other tests cover filling placeholders from global and per-resource arguments, and how
 * HTTP errors and a stopped server surface as exceptions.
 */
package com.nd.smartcan.frame.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.core.type.TypeReference;
import com.nd.smartcan.core.restful.ClientResource;
import com.nd.smartcan.core.restful.ResourceException;
import com.nd.smartcan.core.restful.Status;
import com.nd.smartcan.frame.exception.DaoException;
import com.nd.smartcan.stubserver.RestStubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RestDaoTest {

    /**
     * Shape of the collection answer, the user list plus its count, as read by UserDao.all.
     */
    public static class Page {
        public List<User> items;
        public int count;
    }

    class UserDao extends RestDao<User> {
        /**
         * When set, this replaces the default collection URL; the placeholder test uses it to
         * supply a ${base} template.
         */
        String uri;

        UserDao(String id) {
            super(id);
        }

        @Override
        protected String getResourceUri() {
            return uri != null ? uri : server.url("/users");
        }

        Page all() throws DaoException {
            // The anonymous TypeReference subclass keeps the generic type, so the answer can be
            // read as a Page.
            return get(getResourceUri(), null, new TypeReference<Page>() {
            });
        }
    }

    RestStubServer server;

    @Before
    public void startServer() throws Exception {
        server = RestStubServer.start(0, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void restDaoCreatesReadsChangesAndDeletes() throws Exception {
        // Created with a null id, the DAO posts to the collection; the server assigns the id that
        // the next DAO uses.
        User created = new UserDao(null).post(new User(null, "wang", 12), null, User.class);
        UserDao dao = new UserDao(created.id);
        assertEquals("wang", dao.get(null).name);
        // The overload without a class returns the raw answer text, which holds the quoted name.
        assertTrue(new UserDao(null).post(new User(null, "li", 30), null).contains("\"li\""));

        Page page = dao.all();
        // There have been two posts so far, so count is 2 and the second item is li.
        assertEquals(2, page.count);
        assertEquals("li", page.items.get(1).name);

        assertEquals(13, dao.put(new User(null, "wang", 13), null, User.class).age);
        // Patching only the name keeps age 13 from the preceding put, showing a partial update.
        User patched = dao.patch(Collections.<String, Object>singletonMap("name", "zhang"), null, User.class);
        assertEquals("zhang", patched.name);
        assertEquals(13, patched.age);
        assertTrue(dao.patch(Collections.<String, Object>singletonMap("age", 14), null).contains("14"));
        assertTrue(dao.put(new User(null, "zhao", 15), null).contains("zhao"));
        // Delete returns the removed record, last set to zhao by put, and the collection falls
        // back to one user.
        assertTrue(dao.delete(null).contains("zhao"));
        assertEquals(1, dao.all().count);
    }

    @Test
    public void unknownIdGivesDaoExceptionWithStatusAndServerMessage() {
        try {
            // The server does not know id "404" and answers 404; the DAO wraps this with the
            // status and the server's message text.
            new UserDao("404").get(null);
            fail();
        } catch (DaoException e) {
            assertEquals(DaoException.CLIENT_RESOURCE_EXCEPTION, e.getCode());
            assertEquals(404, e.getStatus().getCode());
            assertEquals("users 404 not found", e.getMessage());
        }
    }

    @Test
    public void jsRestDaoSpeaksJsonText() throws Exception {
        JSRestDao js = new JSRestDao();
        String users = server.url("/users");
        // post takes the collection URL, a second JSON argument and the body; the answer carries
        // the new id.
        String id = new JSONObject(js.post(users, "{}", "{\"name\":\"wang\",\"age\":12}")).getString("id");
        assertEquals("wang", new JSONObject(js.get(users, id, null)).getString("name"));
        // A null id addresses the collection, here with a limit of 1 in the third argument.
        assertEquals(1, new JSONObject(js.get(users, null, "{\"limit\":1}")).getJSONArray("items").length());
        assertEquals(20, new JSONObject(js.put(users, id, null, "{\"name\":\"li\",\"age\":20}")).getInt("age"));
        // An empty string in the third slot is accepted; only age changes, and name stays li.
        JSONObject patched = new JSONObject(js.patch(users, id, "", "{\"age\":21}"));
        assertEquals("li", patched.getString("name"));
        assertEquals(21, patched.getInt("age"));
        assertEquals(21, new JSONObject(js.delete(users, id, null)).getInt("age"));
        // After the only user is deleted, an empty id reads the collection, whose count is 0.
        assertEquals(0, new JSONObject(js.get(users, "", null)).getInt("count"));
    }

    @Test
    public void globalArgumentsFillPlaceholdersUntilUnbound() throws Exception {
        // Binds base to the server root so that "${base}/users" resolves to the collection.
        GlobalHttpConfig.bindArgument("base", server.url(""));
        UserDao dao = new UserDao(null);
        dao.uri = "${base}/users";
        try {
            assertEquals(server.url(""), GlobalHttpConfig.getArgument("base"));
            assertEquals("wang", dao.post(new User(null, "wang", 1), null, User.class).name);
        } finally {
            GlobalHttpConfig.unBindArgument("base");
        }
        assertNull(GlobalHttpConfig.getArgument("base"));
        // With base unbound, the placeholder stays unfilled and the request cannot connect, so the
        // status is CONNECTOR_ERROR.
        try {
            dao.post(new User(null, "li", 2), null);
            fail();
        } catch (DaoException e) {
            assertEquals(Status.CONNECTOR_ERROR, e.getStatus().getCode());
        }
    }

    @Test
    public void boundArgumentsFillPlaceholdersAndTheRestGoToTheQuery() {
        ClientResource.bindGlobalArgument("col", "global");
        try {
            // ${col} comes from the global binding and ${id} from the bound map; q matches no
            // placeholder, so it is appended to the query with its space encoded as +.
            ClientResource cr = new ClientResource("http://h/${col}/${id}?a=1");
            Map<String, Object> args = new HashMap<>();
            args.put("id", "7");
            args.put("q", "x y");
            cr.bindArgument(args);
            assertEquals("http://h/global/7?a=1&q=x+y", cr.getUri());
            // A per-resource value for col takes precedence over the global one.
            args.put("col", "bound");
            cr.bindArgument(args);
            assertEquals("http://h/bound/7?a=1&q=x+y", cr.getUri());
        } finally {
            ClientResource.delbindGlobalArgument("col");
        }
    }

    @Test
    public void errorAnswersAndNoConnection() throws Exception {
        try {
            // An unknown path gives 404 with the server's message in the extra error info.
            new ClientResource(server.url("/a/b/c")).get();
            fail();
        } catch (ResourceException e) {
            assertEquals(404, e.getStatus().getCode());
            assertEquals("no such path: /a/b/c", e.getExtraErrorInfo().getMessage());
        }
        ClientResource bad = new ClientResource(server.url("/users"));
        // A body that is not JSON is rejected with 400.
        bad.addField("not json");
        try {
            bad.post(String.class);
            fail();
        } catch (ResourceException e) {
            assertEquals(400, e.getStatus().getCode());
        }
        // Stopping the server makes the next request fail to connect, and with no answer there is
        // no extra error info.
        server.stop();
        try {
            new ClientResource(server.url("/users")).get();
            fail();
        } catch (ResourceException e) {
            assertEquals(Status.CONNECTOR_ERROR, e.getStatus().getCode());
            assertNull(e.getExtraErrorInfo());
        }
    }
}
