/*
 * Creates an entity's table on first use, or adds its missing columns and indexes, by comparing
 * ORMLite's table description with the rows SQLite keeps in sqlite_master. upgradeTable hands off
 * to upgradeTablePlanA. That method reads the stored rows for the table name and parses the column
 * lists out of the stored index SQL. It checks each field against the stored CREATE TABLE text,
 * then builds ALTER TABLE ADD COLUMN and CREATE INDEX statements. Column statements run before
 * index statements, so a new index can name a column added in the same pass. Only additions are
 * made: existing columns and indexes are never changed or dropped. createTable and dropTable pass
 * straight through to ORMLite's TableUtils.
 */
package com.nd.smartcan.frame.orm.ormutil;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableInfo;
import com.j256.ormlite.table.TableUtils;
import com.nd.smartcan.commons.util.logger.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DatabaseTableUtils {

    /**
     * logger TAG
     */
    private static final String TAG = "DatabaseTableUtils";

    /**
     * 工具类私有构造函数（不允许实例化）
     */
    private DatabaseTableUtils() {
    }

    /**
     * 触发一次数据库操作，确保数据库提前初始化成功
     *
     * @param connectionSource 连接源
     */
    public static void triggerDatabaseOperation(final ConnectionSource connectionSource) {
        try {
            // countOf runs a real query on sqlite_master, which forces the connection and database
            // file to open now; SQL errors are logged, not thrown.
            getSQLiteMasterDao(connectionSource).countOf();
        } catch (SQLException e) {
            Logger.e(TAG, e.getMessage());
        }
    }

    /**
     * Returns null when DAO creation throws, with the error logged at info level.
     */
    private static Dao<SQLiteMaster, String> getSQLiteMasterDao(final ConnectionSource connectionSource) {
        Dao<SQLiteMaster, String> dao = null;
        try {
            dao = DaoManager.createDao(connectionSource, SQLiteMaster.class);
        } catch (SQLException e) {
            Logger.i(TAG, e.getMessage());
        }

        return dao;
    }

    /**
     * Returns every sqlite_master row whose tbl_name is tableName, that is the table row plus its
     * index rows, or null when the query throws.
     */
    private static List<SQLiteMaster> getSQLiteMasterListByTableName(final ConnectionSource connectionSource,
                                                                     final String tableName) {
        QueryBuilder<SQLiteMaster, String> qb = getSQLiteMasterDao(connectionSource).queryBuilder();
        // Clears any clause left on the builder before the single equality filter is set.
        qb.reset();
        try {
            qb.where().eq(SQLiteMaster.COLUMN_TBL_NAME, tableName);
            return qb.query();
        } catch (SQLException e) {
            Log.i(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Create the table associated with a particular class.
     * 创建和类相关联的表。
     *
     * @param sqliteDatabase     数据库
     * @param connectionSource   链接源
     * @param dataClass          数据库类
     * @return the number of statements executed to do so
     * @throws SQLException 数据库异常
     */
    public static <T> int createTable(final SQLiteDatabase sqliteDatabase,
                                      final ConnectionSource connectionSource,
                                      final Class<T> dataClass) throws SQLException {
        // Returns the statement count reported by TableUtils; a class whose table already exists
        // makes that call throw.
        return TableUtils.createTable(connectionSource, dataClass);
    }

    /**
     * 更新表：表不存在时创建，存在时添加新增的列和索引
     *
     * @param sqliteDatabase     数据库
     * @param connectionSource   链接源
     * @param dataClass          数据库类
     * @return true：升级或创建完成；false：系统表或未找到原表结构
     * @throws SQLException 数据库异常
     */
    public static <T, ID> boolean upgradeTable(final SQLiteDatabase sqliteDatabase,
                                            final ConnectionSource connectionSource,
                                            final Class<T> dataClass) throws SQLException {

        // Returns false for the sqlite_master mapping or when only index rows exist, and true
        // after a create or an upgrade.
        return upgradeTablePlanA(sqliteDatabase, connectionSource, dataClass);
    }

    /**
     * 新方案：升级表（增加列和索引）
     *
     * @param sqliteDatabase 数据库
     * @param connectionSource 链接源
     * @param dataClass 数据库类
     * @param <T> 泛型
     * @param <ID> 泛型
     * @return true：升级或创建完成；false：系统表或未找到原表结构
     * @throws SQLException 数据库异常
     */
    private static <T, ID> boolean upgradeTablePlanA(final SQLiteDatabase sqliteDatabase,
            final ConnectionSource connectionSource,
            final Class<T> dataClass) throws SQLException {

        // Columns and indexes are kept in two lists so that all ALTER statements run before any
        // CREATE INDEX.
        List<String> exeColumnStatements = new ArrayList<String>(); //处理列的SQL集合
        List<String> exeIndexStatements = new ArrayList<String>(); //处理索引的SQL集合

        DatabaseType databaseType = connectionSource.getDatabaseType();

        Dao<T, ID> dao = DaoManager.createDao(connectionSource, dataClass);
        // getTableInfo exists only on BaseDaoImpl, hence the cast of the DAO that DaoManager
        // returns.
        BaseDaoImpl<T, ID> baseDao = (BaseDaoImpl<T, ID>) dao;
        TableInfo<?, ?> tableInfo = baseDao.getTableInfo(); // 获取表信息

        String tableName = tableInfo.getTableName(); // 获取表名
        // The catalog mapping describes SQLite's own table, so it is never created or altered.
        if ("sqlite_master".equals(tableName)) {
            Log.i(TAG, "--加载系统表【" + tableName + "】是系统自带，不用APP维护 sqlite_master ！");
            return false;
        }
        Log.d(TAG, "--Start Plan A：升级表【" + tableName + "】");

        /**
         * 计算耗时
         */
        long startTime = System.currentTimeMillis(); //开始时间

        List<SQLiteMaster> oldSqliteMasters = getSQLiteMasterListByTableName(connectionSource, tableName); //老的表结构及索引信息
        // An empty list means the table was never created; null, from a failed query, also ends in
        // the create branch.
        if(null != oldSqliteMasters && oldSqliteMasters.size() > 0) {
            SQLiteMaster oldTableSQLiteMaster = null;

            Map<String, List<String>> oldIndexMap = new HashMap<String, List<String>>();
            Map<String, List<String>> newIndexMap = new HashMap<String, List<String>>();

            for(SQLiteMaster sm : oldSqliteMasters) {
                // If several rows were typed as table, the last one read would be used.
                if("table".equals(sm.getType())) { // --1.表结构
                    oldTableSQLiteMaster = sm;
                } else if ("index".equals(sm.getType()) && !TextUtils.isEmpty(sm.getSql())) { // --2.索引结构：如果当前存在新的索引，就不需要再添加了
                    String oldIndexName = sm.getName(); // 索引名称，oldIndexName
                    String oldIndexSql = sm.getSql(); // 索引表结构，oldIndexSql

                    if (!TextUtils.isEmpty(oldIndexSql)) {
                        // Removing spaces and backticks turns "CREATE INDEX `ab_idx` ON `t` ( `a`,
                        // `b` )" into "CREATEINDEXab_idxONt(a,b)", so the list between the
                        // parentheses splits into a and b.
                        oldIndexSql = oldIndexSql.replace(" ", ""); // 去掉所有的空格
                        oldIndexSql = oldIndexSql.replace("`", ""); // 去掉所有的 `

                        // Takes the text between the first '(' and the first ')', so it assumes
                        // the first ')' closes the column list.
                        String oldIndexColumns = oldIndexSql.substring(oldIndexSql.indexOf('(') + 1, oldIndexSql.indexOf(')')); // 索引字段，使用逗号(,)分隔
                        String[] oldIndexColumnArr = oldIndexColumns.split(","); //老索引字段数组
                        List<String> oldIndexColumnList = new ArrayList<String>(); //老索引字段集合
                        for(String oldIndexColumn : oldIndexColumnArr) {
                            oldIndexColumnList.add(oldIndexColumn);
                        }

                        // Old index name mapped to its columns; the map is only used to see
                        // whether a new index name already exists.
                        oldIndexMap.put(oldIndexName, oldIndexColumnList);
                    }
                }
            }

            // Index rows with no table row give no definition to compare against, so nothing is
            // changed.
            if(null == oldTableSQLiteMaster) {
                return false;
            }

            /**
             * --1.处理列：
             * 编译 sql_i 语句：比较 Class 和老表结构的列
             * 如果是外键（集合），也不需要添加
             */
            for (FieldType fieldType : tableInfo.getFieldTypes()) { // 比较
                // A plain text search in the stored CREATE TABLE SQL; the cases it matches are in
                // SQLiteMaster.isColumnExisted.
                boolean isExisted = oldTableSQLiteMaster.isColumnExisted(fieldType.getColumnName()); // 判断原来表中是否存在该列
                // A foreign collection has no column in this table, so it is never added.
                boolean isForeignCollection = fieldType.isForeignCollection(); //是否是外键集合（不需要添加）

                // 如果原来的列结构不存在，需要添加新的列；如果是外键集合，也不需要添加
                if(!isExisted && !isForeignCollection) {
                    StringBuilder alterSql = new StringBuilder(); //Alter StringBuilder
                    alterSql.append("ALTER TABLE ");
                    // The name is quoted the way the database type requires, backticks for SQLite.
                    databaseType.appendEscapedEntityName(alterSql, tableName);
                    alterSql.append(" ADD COLUMN ");

                    List<String> queriesAfter = new ArrayList<String>();
                    List<String> additionalArgs = new ArrayList<String>();
                    List<String> statementsBefore = new ArrayList<String>();
                    List<String> statementsAfter = new ArrayList<String>();
                    String columnDefinition = fieldType.getColumnDefinition();
                    // With no hand-written definition, the database type appends the quoted name,
                    // its SQL type and any constraints for this field.
                    if (columnDefinition == null) {

                        // we have to call back to the database type for the specific create syntax
                        databaseType.appendColumnArg(
                                tableInfo.getTableName(), alterSql, fieldType, additionalArgs, statementsBefore, statementsAfter, queriesAfter);
                    } else {
                        // hand defined field
                        databaseType.appendEscapedEntityName(alterSql, fieldType.getColumnName());
                        // A hand-written definition is appended after the quoted name exactly as
                        // given.
                        alterSql.append(' ').append(columnDefinition).append(' ');
                    }

                    exeColumnStatements.add(alterSql.toString());
                    // 每次使用完 alterSql 都要清空
                    alterSql.setLength(0);
                }

                /*
                 * --2.收集 sql_i：
                 * 加载所有的新索引信息
                 * -- index_name
                 * -- index_column
                 */
                String newIndexName = fieldType.getIndexName(); // 新的索引名（目前只能一个字段设置一个索引）
                // Fields that share an index name end up in one multi-column index, in field
                // order; fields a then b with index ab_idx give columns [a, b].
                if(!TextUtils.isEmpty(newIndexName)) { // 如果是有索引的字段，收集新索引
                    List<String> oldIndexColumnList = oldIndexMap.get(newIndexName); //老的索引名，用来判断是否重复
                    // An index whose name is already stored is skipped whole, even if its columns
                    // differ from the class's.
                    if(null == oldIndexColumnList || oldIndexColumnList.size() == 0) { // 新索引名在老索引集合中没有出现
                        List<String> columnList = newIndexMap.get(newIndexName);
                        if(columnList == null) {
                            columnList = new ArrayList<String>();
                            newIndexMap.put(newIndexName, columnList);
                        }
                        columnList.add(fieldType.getColumnName());
                    }
                }

            }

            /**
             * 执行 1、2 收集到的所有的 SQL_I 语句（列）
             */
            if(null != exeColumnStatements && exeColumnStatements.size() > 0) {
                // Each statement runs on its own; if one throws, columns added before it stay and
                // the SQLException reaches the caller.
                for(String alterSql : exeColumnStatements) { //批量添加列
                    dao.executeRaw(alterSql, new String[0]); // 执行 Column SQL 语句
                }
            }

            /**
             * --2.收集 sql_i(index)：
             * 收集 add index 索引的SQL集合：比较 newIndexMap
             */
            addCreateIndexStatements(databaseType, tableName, newIndexMap, exeIndexStatements);

            /**
             * 执行 1、2 收集到的所有的 SQL_I 语句（索引）
             */
            if(null != exeIndexStatements && exeIndexStatements.size() > 0) {
                // Runs after every column statement, so each column named here already exists.
                for(String indexSql : exeIndexStatements) { //批量添加索引
                    dao.executeRaw(indexSql, new String[0]); // 执行索引 SQL 语句
                }
            }

        } else { // 第一次使用，执行 Create 语句，创建表
            // A full CREATE TABLE through TableUtils also builds the class's indexes.
            createTable(sqliteDatabase, connectionSource, dataClass);
        }

        /**
         * 计算耗时
         */
        long endTime = System.currentTimeMillis(); // 结束时间
        // The elapsed milliseconds are logged at debug level for both the create and the upgrade
        // branch.
        Log.d(TAG, "--End Plan A：升级表【" + tableName + "】耗时【" + (endTime - startTime) + "】毫秒！");

        return true;
    }

    /**
     * 收集 add index 索引的SQL集合
     *
     * @param databaseType 数据库类型
     * @param tableName 表名
     * @param indexMap 索引集合：<IndexName, ColumnList>
     * @param statements Alter Add Index 集合
     * @param <T> 泛型
     * @param <ID> 泛型
     * @throws SQLException 数据库异常
     */
    private static <T, ID> void addCreateIndexStatements(DatabaseType databaseType, String tableName, Map<String, List<String>> indexMap, List<String> statements) throws SQLException {
        // One builder serves every index and is emptied after each statement.
        StringBuilder sb = new StringBuilder();
        for(Map.Entry<String, List<String>> indexEntry : indexMap.entrySet()) {
            sb.append("CREATE ");
            sb.append("INDEX ");
            // Where supported, IF NOT EXISTS keeps the statement from failing on an index that
            // already exists under that name.
            if (databaseType.isCreateIndexIfNotExistsSupported()) {
                sb.append("IF NOT EXISTS ");
            }
            databaseType.appendEscapedEntityName(sb, indexEntry.getKey());
            sb.append(" ON ");
            databaseType.appendEscapedEntityName(sb, tableName);
            // Output for ab_idx on table t with columns a and b in SQLite: CREATE INDEX IF NOT
            // EXISTS `ab_idx` ON `t` ( `a`, `b` ).
            sb.append(" ( ");

            /**
             * 索引可以有多个字段
             */
            boolean first = true;
            for(String columnName : indexEntry.getValue()) {
                // The flag puts ", " before every column except the first.
                if(first) {
                    first = false;
                } else {
                    sb.append(", ");
                }

                databaseType.appendEscapedEntityName(sb, columnName);
            }
            sb.append(" )");
            statements.add(sb.toString());
            // 每次使用完 sb 都要清空
            sb.setLength(0);
        }
    }

    /**
     * Drop the table associated with a particular class.
     *
     * @param <ID>             泛型
     * @param <T>              泛型
     * @param connectionSource 链接源
     * @param dataClass        实体类
     * @param ignoreErrors     是否忽略异常
     * @return 执行的语句数
     * @throws SQLException 数据库异常
     */
    public static <T, ID> int dropTable(final ConnectionSource connectionSource,
                                        final Class<T> dataClass,
                                        final boolean ignoreErrors) throws SQLException {

        // With ignoreErrors set, TableUtils ignores errors from the drop statements; the count of
        // statements run is returned.
        return TableUtils.dropTable(connectionSource, dataClass, ignoreErrors);
    }

}
