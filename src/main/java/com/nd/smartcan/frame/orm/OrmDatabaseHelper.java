/*
 * Keeps one process-wide ORMLite SQLite helper and creates or extends each entity's table when
 * that class is first registered, then hands out the class's runtime-exception DAO. init must run
 * before getHelper returns anything but null. init takes the helper from OpenHelperManager and
 * creates the DAO for the sqlite_master mapping. registerOrmClass calls
 * DatabaseTableUtils.upgradeTable for a class until one call succeeds, records the success in
 * haveRegister, and returns the DAO. releaseHelper clears that record and releases the manager's
 * reference, so the next init starts fresh and every class is checked again.
 */
package com.nd.smartcan.frame.orm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.frame.orm.ormutil.AnnotationUtils;
import com.nd.smartcan.frame.orm.ormutil.DatabaseTableUtils;
import com.nd.smartcan.frame.orm.ormutil.SQLiteMaster;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ORM DatabaseHelper
 * 提供注册ormclass方法，统一数据库创建或升级
 */
public final class OrmDatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String TAG = "DatabaseHelper";
    private static final String DATABASE_NAME = "smartcanOrmAutoCreate.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Written only by init and releaseHelper; volatile lets the unlocked first check in init see
     * another thread's write.
     */
    private static volatile OrmDatabaseHelper ormDatabaseHelper = null;
    /**
     * Holds only classes whose upgrade succeeded, each mapped to true, so only the presence of a
     * key matters; registerOrmClass reads and writes it under the instance lock.
     */
    private Map<Class<?>, Boolean> haveRegister = new HashMap<>();

    public OrmDatabaseHelper(final Context context) {
        // The version stays at 1, and onCreate and onUpgrade are empty, so schema changes never
        // come from the version; they come from registerOrmClass comparing each class with the
        // stored table.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * 获取实例
     *
     * @return 返回实例
     */
    public static OrmDatabaseHelper getHelper(){
        synchronized (OrmDatabaseHelper.class) {
            // Returns null before init and after releaseHelper, so callers must check for null.
            return ormDatabaseHelper;
        }
    }

    /**
     * 初始化ormDatabaseHelper
     *
     * @param context 上下文环境Context
     */
    public static void init(final Context context) {
        // The unlocked check skips the lock once the helper exists; the second check under the
        // lock stops two racing callers from both creating it.
        if(ormDatabaseHelper == null){
            synchronized (OrmDatabaseHelper.class) {
                if(ormDatabaseHelper == null){
                    // Passing the application context means the helper does not keep the caller's
                    // Activity or Service alive.
                    ormDatabaseHelper = OpenHelperManager.getHelper(context.getApplicationContext(), OrmDatabaseHelper.class);
                    //预先获取 SQLiteMaster 的 Dao
                    ormDatabaseHelper.getDaoHandler(SQLiteMaster.class);
                }
            }
        }
    }

    /**
     * @brief 关闭并释放资源
     */
    public static void releaseHelper(){
        // Does nothing when init never ran or the helper was already released.
        if(ormDatabaseHelper != null) {
            if(ormDatabaseHelper.haveRegister != null){
                ormDatabaseHelper.haveRegister.clear();
            }
            //需要显示的告诉OpenHelperManager去释放内存，要不会引起内存泄露
            OpenHelperManager.releaseHelper();
            // Clearing the field makes getHelper return null and lets a later init obtain a new
            // helper.
            ormDatabaseHelper = null;
        }
    }
    /**
     * ORM 注册方法，注册传入的类，并且自动升级相应的数据库表，返回获得的handler
     *
     * @param <D>             返回获得的handler的类型
     * @param <T>             注册的类的类类型，会持久化成相应的表
     * @param wantRegisterOrmClass 注册的ormclass，必须包含DatabaseTable注解
     * @return 获得的handler；传入的类为空或没有数据库表注解时返回null
     */
    public synchronized <D extends RuntimeExceptionDao<T, ?>,T>  D  registerOrmClass(Class<T> wantRegisterOrmClass){
        //去注册
        if (wantRegisterOrmClass != null && AnnotationUtils.classHasAnnotations(wantRegisterOrmClass)) {
            // The table is checked and upgraded only until that succeeds for a class; later calls
            // just return the dao. A failed upgrade is logged and tried again at the next call.
            if (haveRegister.containsKey(wantRegisterOrmClass) == false) {
                // The method is synchronized, so two threads cannot both find the class missing
                // and upgrade the same table at once.
                createOrUpdateTable(wantRegisterOrmClass);
            }
            // The DAO is returned even when the upgrade just failed, so its table may still lack
            // new columns.
            return getDaoHandler(wantRegisterOrmClass);
        }
        // Reached for a null class or a class without the table annotation.
        Logger.e("OrmDao","当前的类没有相应的数据库表注解或者为空");
        return null;
    }


    /**
     * 获取对应类的 RuntimeExceptionDao
     *
     * @return 对应类的 RuntimeExceptionDao
     */
    private <D extends RuntimeExceptionDao<T, ?>, T> D getDaoHandler(Class<T> clazz) {
        // The caller chooses D, so a wrong D fails only where the result is used.
        return getRuntimeExceptionDao(clazz);
    }

    /**
     * Empty on purpose: no table is made when the database file is created; each appears on its
     * class's first registration.
     */
    @SuppressLint("Recycle")
    @Override
    public void onCreate(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource) {
    }

    /**
     * Empty, since version 1 never changes; columns and indexes are added by registerOrmClass.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource, int oldVer, int newVer) {
    }

    /**
     * 批量创建或升级表
     *
     * @param classList 需要创建或升级的表的类对象列表
     */
    private void createOrUpdateTable(final List<Class<?>> classList) {
        // Each class is upgraded on its own; a failure is logged and the loop moves on, and unlike
        // the single-class overload it records nothing in haveRegister.
        if (classList != null) {
            for (Class<?> element : classList) {
                try {
                    DatabaseTableUtils.upgradeTable(getWritableDatabase(), getConnectionSource(), element);
                } catch (SQLException e) {
                    Logger.e(TAG, "createOrUpdateTable error " + element.toString() + e.getMessage());
                }
            }
        }
    }

    /**
     * 创建或升级此表
     *
     * @param clazz 需要创建或升级的表的类对象
     */
    private void createOrUpdateTable(final Class<?> clazz) {
        if (clazz != null) {
            try {
                DatabaseTableUtils.upgradeTable(getWritableDatabase(), getConnectionSource(), clazz);
                // Recorded only after success, so a failed upgrade is tried again at the class's
                // next registration.
                haveRegister.put(clazz, true);
            } catch (SQLException e) {
                Logger.e(TAG, "createOrUpdateTable 单个 error " + clazz.toString() + e.getMessage());
            }
        }
    }

}
