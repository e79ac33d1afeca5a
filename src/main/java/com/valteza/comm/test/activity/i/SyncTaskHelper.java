/*
 * Declares the sync-task operations: adding, starting, stopping and deleting SyncTaskInfo entries,
 * looking them up, and observing changes. Its name constant matches the string ProxyActivity looks
 * up for its sync task helper. Each observer kind has its own register and unregister pair, so an
 * observer must be removed through the overload that matches its type.
 */
package com.valteza.comm.test.activity.i;

import android.database.ContentObserver;
import android.database.DataSetObserver;

import com.valteza.comm.sync.SyncTaskInfo;

import java.util.List;

public interface SyncTaskHelper {
    /**
     * Service Name
     */
    public static final String SYNCTASK_SERVICE = "synctask_service";

    public void deleteTask(SyncTaskInfo syncTaskInfo);

    public void startTask(SyncTaskInfo syncTaskInfo);

    public void stopTask(SyncTaskInfo syncTaskInfo);

    public SyncTaskInfo getSyncTaskInfo(int taskId);

    public List<SyncTaskInfo> getAllSyncTaskInfo();

    public int addSyncTaskInfo(SyncTaskInfo syncTaskInfo);

    public void registerDownloadObserver(DataSetObserver observer);

    public void unregisterDownloadObserver(DataSetObserver observer);

    public void registerDownloadObserver(ContentObserver observer);

    public void unregisterDownloadObserver(ContentObserver observer);
}
