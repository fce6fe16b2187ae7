package com.nd.smartcan.frame.dao;

import android.text.TextUtils;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.nd.smartcan.commons.util.language.ReflectHelper;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.core.restful.LogHandler;
import com.nd.smartcan.frame.orm.OrmDatabaseHelper;
import com.nd.smartcan.frame.orm.outInterface.ICustomObject;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base class for table DAOs. Subclasses must bind concrete type arguments, because the entity
 * class is resolved from them at construction time.
 */
public abstract class OrmDao<T, ID> {

	/** 声明静态变量LOG日志TAG */
	private static final String TAG = "OrmDao";
	private RuntimeExceptionDao<T, ID> dbTableHandler; // 本类感兴趣的某表的操作

	public OrmDao() {
		// Index 0 selects the first type argument, T.
		Class<T> wantClass = getEntityClass(0);

		// 由已经完成注册的OrmDatabaseHelper获取该表的RuntimeExceptionDao句柄
		OrmDatabaseHelper dbHelper = OrmDatabaseHelper.getHelper();
		// With no helper, dbTableHandler stays null. Every method then returns false, 0 or null
		// instead of failing.
		if (dbHelper != null) {
			dbTableHandler = dbHelper.registerOrmClass(wantClass);
		} else {
			Logger.e(TAG, "获取数据库句柄为null，可能是没有发现相应的注解类");
		}
	}

	/**
	 * 添加一条记录
	 * <p>
	 * 用ID进行数据库中该表的唯一性约束，不允许有重复的id主键
	 * </p>
	 * <p>
	 * 添加一条记录，在不存在相同id主键的情况下，返回true，否则返回false，因为用ID主键标记唯一性身份
	 * </p>
	 * 
	 * @param wantAddBean
	 *            想添加的javaBean（orm的表Entity类）
	 * 
	 * @return 如果插入的是一条新的主键ID纪录，那么返回true，否则返回false
	 */
	public boolean insert(T wantAddBean) {
		if (wantAddBean == null) {
			throw new IllegalArgumentException("OrmDao insert 的参数是null");
		}

		if (dbTableHandler != null) {
			// Only a single created row counts as success.
			return dbTableHandler.create(wantAddBean) == 1;
		}

		return false;
	}

	/**
	 * 删除指定的一条纪录数据
	 * <p>
	 * 根据对应的id来进行唯一性匹配，成功删除一条纪录时返回true
	 * </p>
	 * 
	 * @param id
	 *            想删除的java对应的id号
	 * 
	 * @return 确实删除了一条纪录则返回true，若是表不存在，返回false
	 */
	public boolean delete(ID id) {
		if (id == null) {
			throw new IllegalArgumentException("OrmDao delete 的参数是null");
		}

		if (dbTableHandler != null) {
			// 成功删除一条纪录时返回true
			return dbTableHandler.deleteById(id) > 0;
		}

		return false;
	}

	/**
	 * 修改数据到指定的表
	 * <p>
	 * 根据待修改bean的id作为唯一性约束匹配
	 * </p>
	 * 
	 * @param wantModifyBean
	 *            想修改中的js的bean类
	 * 
	 * @return 若成功则影响数据表的数量，否则返回0.
	 */
	public int update(T wantModifyBean) {
		if (wantModifyBean == null) {
			throw new IllegalArgumentException("OrmDao wantModifyBean 的参数是null");
		}

		if (dbTableHandler != null) {
			return dbTableHandler.update(wantModifyBean);
		}

		return 0;
	}

	/**
	 * 由原生的sql语句进行更新数据
	 * 
	 * @param statement
	 *            更新sql语句
	 * @param arguments
	 *            替换的参数
	 * 
	 * @return 若成功则影响数据表的数量，否则返回0.
	 */
	public int update(String statement, String... arguments) {
		// The check trims and lowercases with Locale.ENGLISH so the result does not depend on the
		// device locale. For example, "  UPDATE t SET ..." passes. The empty branch means only the
		// failing case throws.
		if (!TextUtils.isEmpty(statement) && statement.trim().toLowerCase(Locale.ENGLISH).startsWith("update")) {
		} else {
			throw new IllegalArgumentException(
					"OrmDao update(String statement, String... arguments) statement 的参数是空，或者不是以update 开始");
		}

		if (dbTableHandler != null) {
			return dbTableHandler.updateRaw(statement, arguments);
		}

		return 0;
	}

	/**
	 * 
	 * 根据ID，或者单个属性字段，或者所有的属性字段匹配得到数据集
	 * <p>
	 * 该方法只能适合单一属性过滤查询
	 * </p>
	 * 
	 * @param fieldName
	 *            数据库对应的字段名
	 * @param value
	 *            匹配的值.
	 * 
	 * @return 返回java bean的 一个数据集对象.
	 */
	public List<T> query(String fieldName, Object value) {
		if (fieldName == null) {
			throw new IllegalArgumentException("OrmDao query(String fieldName, Object value) 的参数是null");
		}

		if (dbTableHandler != null) {
			// Matches on equality of a single column only.
			return dbTableHandler.queryForEq(fieldName, value);
		}

		return null;
	}

	/**
	 * 
	 * 根据ID，或者单个属性字段，或者所有的属性字段匹配得到数据集
	 * <p>
	 * 该方法适合多属性过滤部分查询
	 * </p>
	 * 
	 * @param fieldValues
	 *            键值对的字段名:值.
	 * @return List<T>数据集，或者null 返回java bean的 一个数据集对象.
	 */
	public List<T> query(Map<String, Object> fieldValues) {
		if (fieldValues == null) {
			throw new IllegalArgumentException("OrmDao query(String fieldName, Object value) 的参数是null");
		}

		if (dbTableHandler != null) {
			return dbTableHandler.queryForFieldValues(fieldValues);
		}

		return null;
	}

	/**
	 * 完全查询配置表文件里指定的所有对象
	 * 
	 * @return List<T> 数据集，或者null
	 */
	public List<T> queryForAll() {
		if (dbTableHandler != null) {
			return dbTableHandler.queryForAll();
		}

		return null;
	}

	/**
	 * 由原生的sql语句进行查询返回数据集
	 * 
	 * @param querySql
	 *            查询语句
	 * @param arguments
	 *            替换的参数
	 * @return List<T> 数据集，或者null
	 */
	public List<T> query(String querySql, String... arguments) {
		// The prefix must be exactly "select * from" with single spaces. The raw row mapper builds
		// whole T entities, so full rows are required.
		if (!TextUtils.isEmpty(querySql) && querySql.trim().toLowerCase(Locale.ENGLISH).startsWith("select * from")) {
		} else {
			throw new IllegalArgumentException(
					"OrmDao query(String query, String... arguments) 中 querySql 必须以 select * from  开始 ");
		}

		if (dbTableHandler != null) {
			GenericRawResults<T> resultData = dbTableHandler.queryRaw(querySql, dbTableHandler.getRawRowMapper(),
					arguments);
			if (null != resultData) {
				try {
					// The finally block closes the results even when returning. On SQLException
					// the error is logged and the method falls through to return null.
					return resultData.getResults();
				} catch (SQLException e) {
					Logger.w(TAG, "query:" + e.getMessage());
				} finally {
					if (resultData != null) {
						try {
							resultData.close();
						} catch (SQLException e) {
							Logger.w(TAG, "query:" + e.getMessage());
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * 根据数据库对应的表结构自定义javabean的元素对象进行查询，返回指定的javabean对象列表集
	 * 
	 * @param querySql
	 *            查询语句
	 * @param customObject
	 *            自定义自己的javabean对象，实现该接口用于生产javabean
	 * @param arguments
	 *            替换的参数
	 * @return List<Object> 自定义javabean的 数据集，或者null
	 */
	public List<Object> query(String querySql, ICustomObject customObject, String... arguments) {
		// Only a "select" prefix is required here. customObject decides how each row becomes an
		// object.
		if (null == customObject || TextUtils.isEmpty(querySql)
				|| !querySql.trim().toLowerCase(Locale.ENGLISH).startsWith("select")) {
			throw new IllegalArgumentException(
					"OrmDao query(String querySql, ICustomObject customObject, String... arguments) 中，"
							+ " querySql和customObject不能为空 querySql 必须以 select  开始 ");
		}

		if (dbTableHandler != null) {
			GenericRawResults<Object> resultData = dbTableHandler.queryRaw(querySql, customObject, arguments);
			if (null != resultData) {
				try {
					return resultData.getResults();
				} catch (SQLException e) {
					Logger.w(TAG, "query:" + e.getMessage());
				} finally {
					if (resultData != null) {
						try {
							resultData.close();
						} catch (SQLException e) {
							Logger.w(TAG, "query:" + e.getMessage());
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * 通过sql执行数据库操作(增添，更新和删除)
	 * 
	 * @param statement
	 *            sql语句
	 * @param arguments
	 *            替换的参数
	 * @return int 数据库影响的数量
	 */
	public int executeRaw(String statement, String... arguments) {
		// Accepts any statement without a prefix check.
		LogHandler.d(TAG, "run executeRaw statement=" + statement + " arguments " + arguments.toString());
		if (dbTableHandler != null) {
			return dbTableHandler.executeRaw(statement, arguments);
		}
		return 0;
	}

	private Class<T> getEntityClass(int index) {
		return ReflectHelper.<T> getSuperClassGenericType(getClass(), index);
	}

}
