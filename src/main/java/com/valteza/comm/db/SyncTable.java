/*
 * Runs a two-way sync between local rows and a remote source reached through a caller-supplied
 * SyncData. SyncRecordDB records pair each localId with a remoteId per table name and
 * associatedId. sync makes four passes in a fixed order: it pushes new or changed local rows,
 * deletes remote rows whose local row is gone, pulls new or newer remote rows, and then deletes
 * local rows whose remote row is gone. DataAdapter reads ids and millisecond timestamps from
 * either side's entity. The local pass must come first, because the local ids it collects drive
 * the remote deletes and guard the pull.
 */
package com.valteza.comm.db;

import android.content.Context;

import com.valteza.comm.db.bean.SyncRecordBean;
import com.valteza.comm.db.help.SyncRecordDB;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Android从服务器获取数据并将其保存到本地RDBMS，作为一个后台完成的任务，是为同步（Sync）。<br/>
 * <br/>
 * 一个表的同步过程包括了本地表到远程数据库的同步和远程数据库的同步到本地表两个过程<br/>
 * 
 * 
 * @param <T>
 *            本地数据实体类型
 * @param <V>
 *            远程数据实体类型
 */
public class SyncTable<T, V> {

	Context context;
	Class<T> clazz;
	SyncRecordDB syncRecordDB;
	
	public SyncTable(Context context, Class<T> clazz) {
		this.context = context;
		this.clazz = clazz;
		syncRecordDB = new SyncRecordDB(context);
	}

	public interface DataAdapter<T> {
		public long getId(T data);

		public long getUpdateDate(T data);

		public long getCreateDate(T data);
	}

	public interface SyncData<T, V> {
		public String getTableName();

		public long getAssociatedId();

		public Iterator<T> getLocalDatas();

		public T getLocalData(long id);

		public Iterator<V> getRemoteDatas();

		public V getRemoteData(long id);

		public long addData2Local(V data);

		public boolean modifyLocalData(long id, V data);

		public boolean deleteLocalData(long id);

		public long addData2Remote(T data);

		public boolean modifyRemoteData(long id, T data);

		public boolean deleteRemoteData(long id);
	}
	
	/**
	 * <br/>
	 * 1、本地表数据有变化，以updateDate为标准，有更新同步到远程，也包括新增、删除；<br/>
	 * 2、远程数据有变化，以updateDate为标准，有更新同步到本地；<br/>
	 * 3、所有的更新同步分别在上述两个处理过程中完成<br/>
	 * 
	 * @param syncData
	 */
	public void sync(SyncData<T, V> syncData, DataAdapter<T> localDataAdapter,
			DataAdapter<V> remoteDataAdapter) {

		Iterator<T> localList = syncData.getLocalDatas();
		// This collects the id of every current local row, which is later used to find locally
		// deleted rows and to guard the pull pass.
		List<Long> localIds = new ArrayList<Long>();
		while (localList.hasNext()) {
			T t = localList.next();
			localIds.add(localDataAdapter.getId(t));
			SyncRecordBean syncRecordBean = syncRecordDB.getRecordByLocalId(syncData.getTableName(),
					syncData.getAssociatedId(), localDataAdapter.getId(t));
			if (syncRecordBean == null) {
				// An unpaired local row is pushed to the remote side. When addData2Remote returns
				// -1, no record is made, so the row is pushed again on the next sync.
				long remoteId = syncData.addData2Remote(t);
				if (remoteId != -1) {
					syncRecordDB.create(syncData.getTableName(),
							syncData.getAssociatedId(), localDataAdapter.getId(t), remoteId);
				}
			} else {
				// A local change is detected when the row's updateDate is later than the record's
				// updateDate, the time stamped at its last sync. For example, a row at 1000 with a
				// record at 900 is pushed.
				if (localDataAdapter.getUpdateDate(t) > syncRecordBean.updateDate.getTime()) {
					boolean flag = syncData.modifyRemoteData(syncRecordBean.remoteId, t);
					if (flag) {
						syncRecordDB.update(syncRecordBean);
					}
				}
			}

		}
		
		// Records whose localId is absent among the current rows mark rows deleted locally. With
		// no local rows at all, every record for this table is returned.
		List<SyncRecordBean> excludeLocalRecords = syncRecordDB.getRecordsExcludeLocalIds(syncData.getTableName(),
				syncData.getAssociatedId(), localIds.toArray());
		
		for (SyncRecordBean syncRecordBean : excludeLocalRecords) {
			// The record is kept when the remote delete fails, so the delete is tried again on the
			// next sync.
			boolean flag = syncData.deleteRemoteData(syncRecordBean.remoteId);
			if (flag) {
				syncRecordDB.delete(syncRecordBean.id);
			}
		}

		Iterator<V> remoteList = syncData.getRemoteDatas();
		List<Long> remoteIds = new ArrayList<Long>();
		while (remoteList.hasNext()) {
			V v = remoteList.next();
			remoteIds.add(remoteDataAdapter.getId(v));
			SyncRecordBean syncRecordBean = syncRecordDB.getRecordByRemoteId(syncData.getTableName(),
					syncData.getAssociatedId(), remoteDataAdapter.getId(v));
			if (syncRecordBean == null) {
				long localId = syncData.addData2Local(v);
				if (localId != -1) {
					// The new record is stamped with the remote row's updateDate rather than the
					// current time.
					syncRecordDB.create(syncData.getTableName(),
							syncData.getAssociatedId(), localId, remoteDataAdapter.getId(v), new Date(remoteDataAdapter.getUpdateDate(v)));
				}
			} else if (localIds.contains(syncRecordBean.localId)) {
				// The remote row wins only when it is strictly newer than the local row. A row
				// deleted locally, whose remote delete is still to be retried, is left alone.
				if (remoteDataAdapter.getUpdateDate(v) > localDataAdapter.getUpdateDate(syncData.getLocalData(syncRecordBean.localId))) {
					boolean flag = syncData.modifyLocalData(syncRecordBean.localId, v);
					if (flag) {
						syncRecordDB.update(syncRecordBean, new Date(remoteDataAdapter.getUpdateDate(v)));
					}
				}
			}
		}
		
		// With no remote rows at all, every record is returned, so every paired local row is
		// deleted.
		List<SyncRecordBean> excludeRemoteRecords = syncRecordDB.getRecordsExcludeRemoteIds(syncData.getTableName(),
				syncData.getAssociatedId(), remoteIds.toArray());
		
		for (SyncRecordBean syncRecordBean : excludeRemoteRecords) {
			// The record is removed only when the local delete succeeds, so a failed delete is
			// retried on the next sync.
			boolean flag = syncData.deleteLocalData(syncRecordBean.localId);
			if (flag) {
				syncRecordDB.delete(syncRecordBean.id);
			}
		}
	}
}
