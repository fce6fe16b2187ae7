/*
 * Robolectric tests of the ORM layer: each test registers entity classes with the test
 * application, then drives an OrmDao subclass through inserts, queries, updates, deletes and raw
 * SQL, checks that bad arguments throw IllegalArgumentException, and checks that with the helper
 * released the calls answer false, 0 or null. The upgrade tests create the people table from
 * PeopleV1, run SQL on it, restart the helper, register PeopleV2 and read sqlite_master to see the
 * added columns and index. All tests share the static OrmDatabaseHelper, so a test that releases
 * it calls init again before it ends.
 */
package com.nd.smartcan.frame.orm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.nd.smartcan.frame.TestApp;
import com.nd.smartcan.frame.dao.OrmDao;
import com.nd.smartcan.frame.orm.ormutil.DatabaseTableUtils;
import com.nd.smartcan.frame.orm.ormutil.SQLiteMaster;
import com.nd.smartcan.frame.orm.outInterface.ICustomObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class OrmTest {

    /**
     * generatedId makes ORMLite fill id on insert, so a.id is known after dao.insert(a) and the
     * later delete by id relies on it.
     */
    @DatabaseTable(tableName = "person")
    public static class Person {
        @DatabaseField(generatedId = true)
        public int id;
        @DatabaseField
        public String name;
        @DatabaseField
        public int age;

        public Person() {
        }

        Person(String name, int age) {
            this.name = name;
            this.age = age;
        }
    }

    /**
     * The subclass adds only the type arguments Person and Integer; everything the tests call
     * comes from OrmDao.
     */
    public static class PersonDao extends OrmDao<Person, Integer> {
    }

    /**
     * PeopleV1 and PeopleV2 map to the same table, people; V2 adds nickname and an indexed city
     * column, and these are what the upgrade must add to a table made from V1.
     */
    @DatabaseTable(tableName = "people")
    public static class PeopleV1 {
        @DatabaseField(id = true)
        public String id;
        @DatabaseField
        public String name;
    }

    @DatabaseTable(tableName = "people")
    public static class PeopleV2 {
        @DatabaseField(id = true)
        public String id;
        @DatabaseField
        public String name;
        @DatabaseField
        public String nickname;
        /**
         * ORMLite names a default index table_column_idx, which is why the tests look for
         * people_city_idx.
         */
        @DatabaseField(index = true)
        public String city;
    }

    final TestApp app = (TestApp) RuntimeEnvironment.getApplication();

    /**
     * Sorting makes the comparisons independent of the order in which the database returns rows.
     */
    static List<String> names(List<Person> people) {
        return people.stream().map(p -> p.name).sorted().collect(Collectors.toList());
    }

    @Test
    public void ormDaoStoresAndReadsRows() {
        app.registerOrmClass(Person.class);
        PersonDao dao = new PersonDao();
        Person a = new Person("a", 10);
        assertTrue(dao.insert(a));
        assertTrue(dao.insert(new Person("b", 20)));
        assertTrue(dao.insert(new Person("c", 30)));
        assertEquals(List.of("a", "b", "c"), names(dao.queryForAll()));
        assertEquals(List.of("b"), names(dao.query("name", "b")));
        assertEquals(List.of("c"), names(dao.query(Collections.<String, Object>singletonMap("age", 30))));
        // The bound argument 15 matches b (20) and c (30) and leaves out a (10).
        assertEquals(List.of("b", "c"), names(dao.query("select * from person where age > ?", new String[] {"15"})));
        // The custom object is given each row's column names and values; with a single selected
        // column, values[0] is the name, so the row aged 10 gives "A".
        ICustomObject upper = (columns, values) -> values[0].toUpperCase();
        assertEquals(List.of("A"), dao.query("select name from person where age = ?", upper, "10"));

        a.age = 11;
        assertEquals(1, dao.update(a));
        assertEquals(List.of("a"), names(dao.query("age", 11)));
        // a now has age 11, so only b and c match age > 15, and the raw update reports 2 changed
        // rows.
        assertEquals(2, dao.update("update person set age = ? where age > ?", "40", "15"));
        assertEquals(List.of("b", "c"), names(dao.query("age", 40)));
        assertTrue(dao.delete(a.id));
        // The row is already gone, so a second delete with the same id answers false.
        assertFalse(dao.delete(a.id));
        assertEquals(1, dao.executeRaw("delete from person where name = ?", "b"));
        assertEquals(List.of("c"), names(dao.queryForAll()));
    }

    @Test
    public void argumentChecksThrowAsWritten() {
        PersonDao dao = new PersonDao();
        // The calls cover null arguments and SQL of the wrong kind for the method called.
        Runnable[] calls = {
            () -> dao.insert(null),
            () -> dao.delete(null),
            () -> dao.update((Person) null),
            () -> dao.update("select * from person"),
            () -> dao.query(null, (Object) "x"),
            () -> dao.query((java.util.Map<String, Object>) null),
            () -> dao.query("select name from person"),
            () -> dao.query("select * from person", (ICustomObject) null),
            () -> dao.query("delete from person", (columns, values) -> values[0]),
        };
        for (Runnable call : calls) {
            try {
                call.run();
                // fail() throws AssertionError, which the catch below does not take, so a call
                // that returns normally fails the test.
                fail();
            } catch (IllegalArgumentException expected) {
                // as written
            }
        }
    }

    @Test
    public void withoutAHelperTheMethodsAnswerFalseZeroOrNull() {
        // With the helper released, each call below must answer false, 0 or null instead of
        // throwing.
        OrmDatabaseHelper.releaseHelper();
        try {
            PersonDao dao = new PersonDao();
            assertFalse(dao.insert(new Person("a", 1)));
            assertFalse(dao.delete(1));
            assertEquals(0, dao.update(new Person("a", 1)));
            assertEquals(0, dao.update("update person set age = 1"));
            assertNull(dao.query("name", "a"));
            assertNull(dao.queryForAll());
            assertNull(dao.query("select * from person"));
            assertEquals(0, dao.executeRaw("delete from person"));
        } finally {
            // Re-initialising in finally gives the helper back to the other tests that run in the
            // same process.
            OrmDatabaseHelper.init(app);
        }
    }

    /**
     * Makes the table from PeopleV1, runs sql on it, then restarts the helper and registers
     * PeopleV2; gives the dao of sqlite_master.
     */
    Dao<SQLiteMaster, String> upgradeAfter(String sql) throws Exception {
        // Registering PeopleV1 creates the people table, so sql runs against the V1 columns only.
        app.registerOrmClass(PeopleV1.class);
        OrmDatabaseHelper.getHelper().getWritableDatabase().execSQL(sql);
        // Releasing and re-initialising the helper means PeopleV2 is then registered against a
        // table that already exists in the database.
        OrmDatabaseHelper.releaseHelper();
        OrmDatabaseHelper.init(app);
        app.registerOrmClass(PeopleV2.class);
        return DaoManager.createDao(OrmDatabaseHelper.getHelper().getConnectionSource(), SQLiteMaster.class);
    }

    @Test
    public void upgradeAddsNewColumnsAndIndexesAndKeepsRows() throws Exception {
        // The row inserted through raw SQL before the upgrade must still be there afterwards.
        Dao<SQLiteMaster, String> master = upgradeAfter("INSERT INTO people (id, name) VALUES ('1', 'old')");
        SQLiteMaster table = master.queryForEq(SQLiteMaster.COLUMN_NAME, "people").get(0);
        assertTrue(table.isColumnExisted("nickname"));
        assertTrue(table.isColumnExisted("city"));
        assertEquals(1, master.queryForEq(SQLiteMaster.COLUMN_NAME, "people_city_idx").size());

        Dao<PeopleV2, String> people = OrmDatabaseHelper.getHelper().getDao(PeopleV2.class);
        PeopleV2 old = people.queryForId("1");
        assertEquals("old", old.name);
        old.nickname = "nick";
        // The update through the V2 dao also writes the added nickname column.
        people.update(old);
        assertEquals("nick", people.queryForId("1").nickname);

        SQLiteDatabase db = OrmDatabaseHelper.getHelper().getWritableDatabase();
        // With the index dropped, a second registration of PeopleV2 is expected to leave it
        // absent.
        db.execSQL("DROP INDEX people_city_idx");
        app.registerOrmClass(PeopleV2.class);
        assertTrue(master.queryForEq(SQLiteMaster.COLUMN_NAME, "people_city_idx").isEmpty());

        // Upgrading with SQLiteMaster as the class is expected to answer false.
        assertFalse(DatabaseTableUtils.upgradeTable(db, OrmDatabaseHelper.getHelper().getConnectionSource(),
                SQLiteMaster.class));
    }

    @Test
    public void anExistingIndexOfTheSameNameIsKept() throws Exception {
        // An index named people_city_idx but on name exists before the upgrade, and the test
        // expects it to stay on name rather than be replaced by one on city.
        Dao<SQLiteMaster, String> master = upgradeAfter("CREATE INDEX `people_city_idx` ON `people` ( `name` )");
        assertTrue(master.queryForEq(SQLiteMaster.COLUMN_NAME, "people_city_idx").get(0).getSql().contains("`name`"));
    }

    @Test
    public void isColumnExistedKnowsQuotedBracketedAndPlainColumns() {
        SQLiteMaster table = new SQLiteMaster();
        table.setType("table");
        // The SQL holds a plain column, a backtick-quoted one, a bracketed one, one after a
        // space-comma, and one after a comma with no space.
        table.setSql("CREATE TABLE t (id INTEGER, `nick` TEXT, [name] TEXT, age INTEGER ,city TEXT)");
        // "NAME" matches [name], so the lookup is expected to ignore case.
        for (String column : new String[] {"id", "nick", "NAME", "age", "city"}) {
            assertTrue(column, table.isColumnExisted(column));
        }
        assertFalse(table.isColumnExisted("zip"));
        SQLiteMaster index = new SQLiteMaster();
        index.setType("index");
        index.setSql("CREATE INDEX i ON t (id)");
        // A row of type index answers false even for a column named in its SQL.
        assertFalse(index.isColumnExisted("id"));
    }
}
