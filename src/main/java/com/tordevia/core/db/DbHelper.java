/*
 * Wraps ORMLite DAO calls for one entity type T: each method looks up the DAO by class, runs one
 * query or write, and turns an SQLException into a log entry plus a null or -1 result, so callers
 * check the return value instead of catching.
 */
package com.tordevia.core.db;

import com.j256.ormlite.dao.Dao;
import com.tordevia.core.CoreApplication;
import com.tordevia.core.log.Logger;

import java.sql.SQLException;
import java.util.List;

/**
 * 基于CoreApplication.getDao()的数据库操作，SQL异常记录日志后返回null（写操作返回-1）
 */
public class DbHelper<T> {

	/**
	 * Looked up again on every call rather than kept; the lookup itself can throw SQLException,
	 * which each caller catches.
	 */
	private Dao<T, Object> getDao(Class<T> clazz) throws SQLException {
		return CoreApplication.getDao().getDao(clazz);
	}

	/** 从offset开始最多limit条 */
	public List<T> queryForAll(Class<T> clazz, long offset, long limit) {
		try {
			// Offset 20 with limit 10 returns at most ten rows, starting after the first twenty.
			return getDao(clazz).queryBuilder().offset(offset).limit(limit).query();
		} catch (SQLException e) {
			Logger.e(e);
			return null;
		}
	}

	/** column等于value的第一条，没有时为null */
	public T query(Class<T> clazz, String column, Object value) {
		try {
			return getDao(clazz).queryBuilder().where().eq(column, value).queryForFirst();
		} catch (SQLException e) {
			Logger.e(e);
			return null;
		}
	}

	/** 全部记录按column升序 */
	public List<T> queryForAllOrderby(Class<T> clazz, String column) {
		try {
			return getDao(clazz).queryBuilder().orderBy(column, true).query();
		} catch (SQLException e) {
			Logger.e(e);
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public int create(T item) {
		try {
			// The DAO is chosen by the runtime class of item, so a subclass instance goes to its
			// own DAO.
			return getDao((Class<T>) item.getClass()).create(item);
		} catch (SQLException e) {
			Logger.e(e);
			return -1;
		}
	}

	@SuppressWarnings("unchecked")
	public int remove(T item) {
		try {
			return getDao((Class<T>) item.getClass()).delete(item);
		} catch (SQLException e) {
			Logger.e(e);
			return -1;
		}
	}
}
