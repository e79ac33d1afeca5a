/*
 * Stores and looks up sync records. Each SyncRecordBean pairs a localId with a remoteId for one
 * tableName and associatedId, with dates marking the last sync. SyncTable uses it to find a row's
 * partner, to stamp records after a push or pull, and to list records whose row has disappeared.
 * Lookups by a single id expect exactly one match, and each SQLException is printed and mapped to
 * null, -1, false or an empty list.
 */
package com.valteza.comm.db.help;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.valteza.comm.db.BaseDB;
import com.valteza.comm.db.bean.SyncRecordBean;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 同步记录类
 * 
 */
public class SyncRecordDB extends BaseDB {

	public SyncRecordDB(Context context) {
		super(context);
	}

	/**
	 * 根据ID查询项目
	 * 
	 * @param id
	 * @return
	 */
	public SyncRecordBean query(long id) {
		try {
			Dao<SyncRecordBean, String> dao = getDao(SyncRecordBean.class);
			// The Dao's ids are strings, so the long id is passed as text.
			return dao.queryForId(String.valueOf(id));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 删除一个项目
	 * 
	 * @param id
	 */
	public long delete(long id) {
		try {
			Dao<SyncRecordBean, String> dao = getDao(SyncRecordBean.class);
			// The record is fetched first and that object is deleted. The result is the Dao's
			// delete count, or -1 on SQLException.
			SyncRecordBean syncRecordBean = query(id);
			return dao.delete(syncRecordBean);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * 新建同步记录
	 * 
	 * @param tableName
	 * @param associatedId
	 * @param localId
	 * @param remoteId
	 * @return
	 */
	public long create(String tableName, long associatedId, long localId, long remoteId) {
		// This stamps the record with the current time, which is what the push side of SyncTable
		// uses.
		return create(tableName, associatedId, localId, remoteId, new Date());
	}

	/**
	 * 新建同步记录，此方法应只在远程表同步到本地表时调用
	 * 
	 * @param tableName
	 * @param associatedId
	 * @param localId
	 * @param remoteId
	 * @return
	 */
	public long create(String tableName, long associatedId, long localId, long remoteId, Date currentDate) {
		try {
			Dao<SyncRecordBean, String> dao = getDao(SyncRecordBean.class);
			SyncRecordBean syncRecordBean = new SyncRecordBean();
			syncRecordBean.tableName = tableName;
			syncRecordBean.associatedId = associatedId;
			syncRecordBean.localId = localId;
			syncRecordBean.remoteId = remoteId;
			// Both dates take currentDate, so the record reads as synced as of that moment. The
			// return value is the count of inserted rows, not the record id.
			syncRecordBean.createDate = currentDate;
			syncRecordBean.updateDate = syncRecordBean.createDate;
			return dao.create(syncRecordBean);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * 更新同步记录
	 * 
	 * @return
	 */
	public boolean update(SyncRecordBean syncRecordBean) {
		return update(syncRecordBean, new Date());
	}
	
	/**
	 * 更新同步记录，此方法应只在远程表同步到本地表时调用
	 * 
	 * @param currentDate
	 * @return
	 */
	public boolean update(SyncRecordBean syncRecordBean, Date currentDate) {
		try {
			Dao<SyncRecordBean, String> dao = getDao(SyncRecordBean.class);
			syncRecordBean.updateDate = currentDate;
			// The update count is ignored, so true means only that no SQLException was thrown.
			dao.update(syncRecordBean);
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public SyncRecordBean getRecordByLocalId(String tableName, long associatedId, long localId) {
		try {
			Dao<SyncRecordBean, String> dao = getDao(SyncRecordBean.class);
			List<SyncRecordBean> results = dao.queryBuilder().where()
					.eq("tableName", tableName).and()
					.eq("localId", localId).and()
					.eq("associatedId", associatedId).query();
			// Exactly one match is returned. With several matches the pairing is ambiguous, so all
			// of them are deleted and null is returned. SyncTable then treats the row as unpaired
			// and pushes it again with a fresh record.
			if (results.size() == 1) {
				return results.get(0);
			} else if (results.size() > 1) {
				dao.delete(results);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public SyncRecordBean getRecordByRemoteId(String tableName, long associatedId, long remoteId) {
		try {
			Dao<SyncRecordBean, String> dao = getDao(SyncRecordBean.class);
			List<SyncRecordBean> results = dao.queryBuilder().where()
					.eq("tableName", tableName).and()
					.eq("remoteId", remoteId).and()
					.eq("associatedId", associatedId).query();
			if (results.size() == 1) {
				return results.get(0);
			} else if (results.size() > 1) {
				// Duplicates are deleted here as well, so SyncTable pulls the remote row as new
				// and records a fresh pairing.
				dao.delete(results);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * This returns all records for one table and associatedId, or an empty list on error.
	 */
	public List<SyncRecordBean> getRecords(String tableName, long associatedId) {
		try {
			Dao<SyncRecordBean, String> dao = getDao(SyncRecordBean.class);
			List<SyncRecordBean> results = dao.queryBuilder().where()
						.eq("tableName", tableName).and()
						.eq("associatedId", associatedId).query();
			return results;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return new ArrayList<SyncRecordBean>();
	}
	
	/**
	 * The ids arrive as the Object[] from List.toArray and hold Long values matched against the
	 * localId column.
	 */
	public List<SyncRecordBean> getRecordsExcludeLocalIds(String tableName, long associatedId, Object... localIds) {
		try {
			Dao<SyncRecordBean, String> dao = getDao(SyncRecordBean.class);
			List<SyncRecordBean> results;
			// notIn is applied only when ids are given. With no ids, every record for the table
			// and associatedId is returned.
			if (localIds.length > 0) {
				results = dao.queryBuilder().where()
						.notIn("localId", localIds).and()
						.eq("tableName", tableName).and()
						.eq("associatedId", associatedId).query();
			} else {
				results = dao.queryBuilder().where()
						.eq("tableName", tableName).and()
						.eq("associatedId", associatedId).query();
			}
			return results;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return new ArrayList<SyncRecordBean>();
	}
	
	public List<SyncRecordBean> getRecordsExcludeRemoteIds(String tableName, long associatedId, Object... remoteIds) {
		try {
			Dao<SyncRecordBean, String> dao = getDao(SyncRecordBean.class);
			List<SyncRecordBean> results;
			// As in the local variant, an empty array skips notIn, so every record for the table
			// is returned.
			if (remoteIds.length > 0) {
				results = dao.queryBuilder().where()
						.notIn("remoteId", remoteIds).and()
						.eq("tableName", tableName).and()
						.eq("associatedId", associatedId).query();
			} else {
				results = dao.queryBuilder().where()
						.eq("tableName", tableName).and()
						.eq("associatedId", associatedId).query();
			}
			return results;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return new ArrayList<SyncRecordBean>();
	}
}
