/*
 * Wraps an ORMLite Dao for one SimpleBean subclass. It adds id and example lookups, paging ordered
 * by updateDate, and writes that set createDate and updateDate before saving. Each write that
 * changes rows notifies the ContentResolver at getUri(), so observers can reload. Each
 * SQLException is printed and turned into a sentinel: null, an empty list, -1 or false.
 */
package com.valteza.comm.db;

import android.content.Context;
import android.net.Uri;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class SimpleDB<T extends SimpleBean> extends BaseDB {

	/**
	 * This is the entity class handed to BaseDB.getDao, and it fixes which table every method here
	 * works on.
	 */
	Class<T> clazz;
	
	public SimpleDB(Context context, Class<T> clazz) {
		super(context);
		this.clazz = clazz;
	}
	
	public SimpleDB(Context context, OrmLiteSqliteOpenHelper openHelper, Class<T> clazz) {
		super(context, openHelper);
		this.clazz = clazz;
	}

	public Dao<T, String> getDao() throws SQLException {
		return super.getDao(clazz);
	}

	public T queryForDB(int id) {
		try {
			Dao<T, String> dao = getDao();
			// The Dao's id type is String, so the int id is passed as its decimal text.
			return dao.queryForId(String.valueOf(id));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public List<T> queryForDB(T t) {
		try {
			Dao<T, String> dao = getDao();
			return dao.queryForMatching(t);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return new ArrayList<T>();
	}
	
	/**
	 * 分页查询数据，按更新时间降序查询
	 * @param page 页码
	 * @param pageSize 分页
	 * @return
	 */
	public List<T> queryForDB(long page, long pageSize) {
		return queryForDB(page, pageSize, false);
	}
	
	/**
	 * 分页查询数据，按更新时间排序
	 * @param page
	 * @param pageSize
	 * @param ascending
	 * @return
	 */
	public List<T> queryForDB(long page, long pageSize, boolean ascending) {
		try {
			Dao<T, String> dao = getDao();
			// Pages start at 1. For example, page 3 with pageSize 20 gives offset (3-1)*20 = 40,
			// which is rows 41 to 60.
			return dao.queryBuilder().offset((page - 1) * pageSize)
					.orderBy("updateDate", ascending).limit(pageSize).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return new ArrayList<T>();
	}
	
	public long count() {
		try {
			Dao<T, String> dao = getDao();
			return dao.countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Returning -1 separates a failed count from an empty table, which returns 0.
		return -1;
	}

	public int createForDB(T t) {
		t.createDate = new Date();
		t.updateDate = t.createDate;
		try {
			Dao<T, String> dao = getDao();
			int count = dao.create(t);
			if (count > 0) {
				context.getContentResolver().notifyChange(getUri(), null);
				// This returns the id held by t after the insert, which the caller can store, for
				// example as a sync localId.
				return t._id;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return -1;
	}

	public void deleteForDB(Collection<T> objects) {
		try {
			Dao<T, String> dao = getDao();
			int count = dao.delete(objects);
			if (count > 0) {
				context.getContentResolver().notifyChange(getUri(), null);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public boolean updataForDB(T t) {
		// updateDate is changed in memory before the write, so it stays changed even when the
		// update fails.
		t.updateDate = new Date();
		try {
			int count = getDao().update(t);
			if (count > 0) {
				context.getContentResolver().notifyChange(getUri(), null);
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 当数据进行新增或更新时调用，创建日期为空时设为最后更新时间
	 * 
	 * @param t
	 * @return
	 */
	public boolean saveForDB(T t) {
		t.updateDate = new Date();
		if (t.createDate == null) {
			t.createDate = t.updateDate;
		}
		try {
			Dao<T, String> dao = getDao();
			// createOrUpdate inserts when no row has this id and updates otherwise. In both cases
			// a nonzero count triggers the notification.
			int count = dao.createOrUpdate(t).getNumLinesChanged();
			if (count > 0) {
				context.getContentResolver().notifyChange(getUri(), null);
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	public Uri getUri() {
		// The Uri uses the runtime class name, so each subclass of SimpleDB notifies its own Uri,
		// while plain SimpleDB instances share one Uri for every entity type.
		return Uri.parse("content://valteza/" + getClass().getName());
	}
}
