/*
 * Stores sync task records in a database through an ORMLite DAO obtained from the inherited
 * getDao, and posts a content change for each row it inserts, updates or deletes. Each write
 * notifies a URI built by appending the row's _id to SyncTaskInfo.CONTENT_URI. update and save
 * find the stored row by the string id when it is non-empty, otherwise by a positive _id. save
 * chooses between create and update from that lookup and calls them itself, so it posts the same
 * notifications. Failures are printed and never rethrown: callers get 0, null or an empty list
 * instead.
 */
package com.valteza.comm.sync.imp;

import android.content.ContentUris;
import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.valteza.comm.db.InternalBaseDB;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.sync.SyncTaskInfoRecord;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 使用ormlite来存储同步任务记录
 */
public class SimpleSyncTaskInfoRecord extends InternalBaseDB implements SyncTaskInfoRecord   {

    public static final String TAG = "SimpleSyncTaskInfoRecord";

    public SimpleSyncTaskInfoRecord(Context context) {
        super(context);
    }

    @Override
    public List<SyncTaskInfo> getAll() {
        // On SQLException the result is an empty list, so callers of getAll need no null check for
        // that case.
        List<SyncTaskInfo> syncTaskInfos = null;
        try {
            Dao<SyncTaskInfo, String> tDao = getDao(SyncTaskInfo.class);
            syncTaskInfos = tDao.queryForAll();

        } catch (SQLException e) {
            e.printStackTrace();
            syncTaskInfos = new ArrayList<>();
        }
        return syncTaskInfos;
    }

    /**
     * The DAO key type is String, so the int is converted before lookup, e.g. 7 becomes "7"; the
     * result is null when no row has that key or the query fails.
     */
    public SyncTaskInfo query(int id) {
        SyncTaskInfo syncTaskInfo = null;
        try {
            Dao<SyncTaskInfo, String> tDao = getDao(SyncTaskInfo.class);
            syncTaskInfo = tDao.queryForId(String.valueOf(id));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return syncTaskInfo;
    }

    /**
     * ORMLite matches on the template's fields that are not at their default value, joined with
     * AND; on failure this returns null, not an empty list as getAll does.
     */
    public List<SyncTaskInfo> query(SyncTaskInfo syncTaskInfo) {
        List<SyncTaskInfo> syncTaskInfos = null;

        try {
            Dao<SyncTaskInfo, String> tDao = getDao(SyncTaskInfo.class);
            syncTaskInfos = tDao.queryForMatching(syncTaskInfo);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return syncTaskInfos;
    }


    @Override
    public int create(SyncTaskInfo syncTaskInfo) {
        Log.d(TAG, "create");
        int effectCount = 0;
        try {
            Dao<SyncTaskInfo, String> tDao = getDao(SyncTaskInfo.class);
            // Both timestamps are set from one clock reading before the insert, so a new row
            // starts with createTime equal to updateTime.
            syncTaskInfo.createTime = System.currentTimeMillis();
            syncTaskInfo.updateTime = syncTaskInfo.createTime;
            effectCount = tDao.create(syncTaskInfo);
            if (effectCount > 0) {
                // Observers get a per-row URI built from _id, and only when the insert reported at
                // least one row.
                context.getContentResolver().notifyChange(ContentUris.withAppendedId(SyncTaskInfo.CONTENT_URI, syncTaskInfo._id), null);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return effectCount;
    }

    @Override
    public int update(SyncTaskInfo updateSyncTaskInfo) {
        Log.d(TAG, "update");
        int effectCount = 0;
        try {
            Dao<SyncTaskInfo, String> tDao = getDao(SyncTaskInfo.class);
            List<SyncTaskInfo> syncTaskInfos = null;
            // A non-empty string id takes precedence over _id; with neither set the list stays
            // empty and the method returns 0 without touching the table.
            if (updateSyncTaskInfo.id != null && (!"".equals(updateSyncTaskInfo.id))) {//只是根据id来判断是否相等
                SyncTaskInfo querySyncTaskInfo = new SyncTaskInfo();
                querySyncTaskInfo.id = updateSyncTaskInfo.id;
                syncTaskInfos = tDao.queryForMatching(querySyncTaskInfo);
            } else if (updateSyncTaskInfo._id > 0) {// 根据该值判断是否相等
                SyncTaskInfo querySyncTaskInfo = new SyncTaskInfo();
                querySyncTaskInfo._id = updateSyncTaskInfo._id;
                syncTaskInfos = tDao.queryForMatching(querySyncTaskInfo);
            } else {
                syncTaskInfos = new ArrayList<>();
            }
            // Every matched row gets the new values, but effectCount is overwritten on each pass,
            // so two rows sharing one id return 1, not 2.
            for (SyncTaskInfo syncTaskInfo : syncTaskInfos) {
                Log.d(TAG, "update" + syncTaskInfo);
                syncTaskInfo.state = updateSyncTaskInfo.state;
                syncTaskInfo.progress = updateSyncTaskInfo.progress;
                syncTaskInfo.updateTime = System.currentTimeMillis();
                // createTime is left as stored.
                syncTaskInfo.name = updateSyncTaskInfo.name;
                syncTaskInfo.className = updateSyncTaskInfo.className;
                syncTaskInfo.param = updateSyncTaskInfo.param;
                effectCount = tDao.update(syncTaskInfo);
                if (effectCount > 0) {
                    Log.d(TAG, "update count=" + effectCount);
                    context.getContentResolver().notifyChange(ContentUris.withAppendedId(SyncTaskInfo.CONTENT_URI, syncTaskInfo._id), null);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return effectCount;
    }

    /**
     * 如果没有找到需要更新的数据记录，就添加该记录，
     * 如果有多个保存的记录，就删除后重新添加
     */
    @Override
    public int save(SyncTaskInfo syncTaskInfo) {

        Log.d(TAG, "save");
        int effectCount = 0;
        try {
            Dao<SyncTaskInfo, String> tDao = getDao(SyncTaskInfo.class);
            List<SyncTaskInfo> syncTaskInfos = null;
            if (syncTaskInfo.id != null && (!"".equals(syncTaskInfo.id))) {//只是根据id来判断是否相等
                SyncTaskInfo querySyncTaskInfo = new SyncTaskInfo();
                querySyncTaskInfo.id = syncTaskInfo.id;
                syncTaskInfos = tDao.queryForMatching(querySyncTaskInfo);
            } else if (syncTaskInfo._id > 0) {// 根据该值判断是否相等
                SyncTaskInfo querySyncTaskInfo = new SyncTaskInfo();
                querySyncTaskInfo._id = syncTaskInfo._id;
                syncTaskInfos = tDao.queryForMatching(querySyncTaskInfo);
            } else {
                syncTaskInfos = new ArrayList<>();
            }
            // Duplicates collapse into one row: if id "a" matches three rows, all three are
            // deleted, each with its own notification, and create inserts the caller's object with
            // fresh timestamps.
            if (syncTaskInfos.size() > 1) {//如果有多个保存的记录，就删除后重新插入
                for (SyncTaskInfo tempSyncTaskInfo : syncTaskInfos) {
                    effectCount = tDao.delete(tempSyncTaskInfo);
                    if (effectCount > 0) {
                        context.getContentResolver().notifyChange(ContentUris.withAppendedId(SyncTaskInfo.CONTENT_URI, tempSyncTaskInfo._id), null);
                    }
                }
                effectCount = create(syncTaskInfo);
            } else if (syncTaskInfos.size() == 1) {// 只有唯一的记录，对该记录进行更新
                // The stored row is changed rather than the argument, so its key and createTime
                // are kept; update then finds that row again by its id or _id and writes it.
                SyncTaskInfo updateSyncTaskInfo = syncTaskInfos.get(0);
                updateSyncTaskInfo.className = syncTaskInfo.className;
                updateSyncTaskInfo.name = syncTaskInfo.name;
                updateSyncTaskInfo.param = syncTaskInfo.param;
                updateSyncTaskInfo.progress = syncTaskInfo.progress;
                updateSyncTaskInfo.state = syncTaskInfo.state;
                updateSyncTaskInfo.updateTime = System.currentTimeMillis();
                effectCount = update(updateSyncTaskInfo);
                // Copying the stored key back lets the caller see which row was written, as create
                // does for new rows.
                syncTaskInfo._id = updateSyncTaskInfo._id;

            } else {
                // No match, or no usable key at all, means a plain insert.
                effectCount = create(syncTaskInfo);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return effectCount;
    }

    /**
     * 删掉所有匹配的记录
     */
    @Override
    public int delete(SyncTaskInfo syncTaskInfo) {
        Log.d(TAG, "delete");

        int effectCount = 0;
        try {
            Dao<SyncTaskInfo, String> tDao = getDao(SyncTaskInfo.class);
            // The argument itself is the match template, so only its non-default fields filter the
            // rows; the returned count comes from the last deletion and is 0 when nothing matched.
            List<SyncTaskInfo> syncTaskInfos = tDao.queryForMatching(syncTaskInfo);
            for (SyncTaskInfo tempSyncTaskInfo : syncTaskInfos) {
                effectCount = tDao.delete(tempSyncTaskInfo);
                if (effectCount > 0) {
                    context.getContentResolver().notifyChange(ContentUris.withAppendedId(SyncTaskInfo.CONTENT_URI, tempSyncTaskInfo._id), null);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return effectCount;
    }


}
