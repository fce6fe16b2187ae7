/*
 * Maps rows of SQLite's own sqlite_master catalog (type, name, owning table, root page and the
 * stored definition SQL) so DatabaseTableUtils can read the stored definition of a table and its
 * indexes through ORMLite. isColumnExisted finds a column by a text search in a table row's CREATE
 * TABLE statement. It caches a cleaned, uppercase copy of that statement in tmpSql.
 */
package com.nd.smartcan.frame.orm.ormutil;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Locale;

/**
 * Android SQLite 系统表
 */
@DatabaseTable(tableName = "sqlite_master")
public final class SQLiteMaster {

    public static final String COLUMN_TYPE = "type"; // 对象类型：table（表），index（索引那），view（视图），trigger（触发器）
    public static final String COLUMN_NAME = "name"; // 对象名
    public static final String COLUMN_TBL_NAME = "tbl_name";// 关联到的表
    public static final String COLUMN_ROOTPAGE = "rootpage";// 对象在此数据库中的根页面
    public static final String COLUMN_SQL = "sql";// 该对象的原始定义 SQL

    @DatabaseField(columnName = COLUMN_TYPE)
    private String type; // 对象类型：table（表），index（索引那），view（视图），trigger（触发器）

    @DatabaseField(columnName = COLUMN_NAME)
    private String name; // 对象名

    @DatabaseField(columnName = COLUMN_TBL_NAME)
    private String tblName; // 关联到的表

    @DatabaseField(columnName = COLUMN_ROOTPAGE)
    private int rootpage; // 对象在此数据库中的根页面

    @DatabaseField(columnName = COLUMN_SQL)
    private String sql; // 该对象的原始定义 SQL

    /**
     * Not annotated, so it is never read from the catalog; isColumnExisted fills it on its first
     * call and reuses it afterwards.
     */
    private String tmpSql;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("type=").append(type);
        sb.append(", ").append("name=").append(name);
        sb.append(", ").append("tblName=").append(tblName);
        sb.append(", ").append("rootpage=").append(rootpage);
        sb.append(", ").append("sql=").append(sql);
        return sb.toString();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTblName() {
        return tblName;
    }

    public void setTblName(String tblName) {
        this.tblName = tblName;
    }

    public int getRootpage() {
        return rootpage;
    }

    public void setRootpage(int rootpage) {
        this.rootpage = rootpage;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    /**
     * 判断column是否存在在table的sql语句中，只实现表查询
     * @param columnName column name
     * @return true:已存在  false:不存在
     */
    public boolean isColumnExisted(final String columnName) {
        if(!TextUtils.isEmpty(type) && !TextUtils.isEmpty(sql)) {
            if("table".equals(type)) {
                if(TextUtils.isEmpty(tmpSql)) {
                    // Tabs, newlines and carriage returns are removed outright, which puts a
                    // multi-line definition on one line.
                    tmpSql = sql.replaceAll("[\\t\\n\\r]", "");
                    // Keeps the text from one character before the first '(', which drops the
                    // table name; "CREATE TABLE `t` (`id` INTEGER)" becomes " (`ID` INTEGER)".
                    // Math.max keeps the start at 0 when '(' is missing or comes first.
                    tmpSql = tmpSql.substring(Math.max(tmpSql.indexOf('(') - 1, 0)).toUpperCase(Locale.ENGLISH);
                }

                // Both sides are uppercase with a fixed locale, so the match ignores case the same
                // way on every device.
                String columnNameUpcase = columnName.toUpperCase(Locale.ENGLISH);
                // Five forms count as a match: the name between spaces, in backticks, in brackets,
                // after a comma or after the opening parenthesis; for "name", " (`ID` INTEGER ,
                // `NAME` VARCHAR)" matches through the backtick form.
                boolean result1 = tmpSql.contains(" " + columnNameUpcase + " ");
                boolean result2 = tmpSql.contains("`" + columnNameUpcase + "`");
                boolean result3 = tmpSql.contains("[" + columnNameUpcase + "]");
                boolean result4 = tmpSql.contains("," + columnNameUpcase + " ");
                boolean result5 = tmpSql.contains("(" + columnNameUpcase + " ");
                return result1 || result2 || result3 || result4 || result5;
            }
        }
        // Reached for index, view or trigger rows and for rows with an empty type or SQL.
        return false;
    }
}
