/*
 * Starts, stops and deletes background sync tasks, each described by a SyncTaskInfo, and lists
 * them.
 */
package com.valteza.comm.sync;

import java.util.List;

public interface SyncManager {
	void startTask(SyncTaskInfo syncTaskInfo);

	void stopTask(SyncTaskInfo syncTaskInfo);

	void deleteTask(SyncTaskInfo syncTaskInfo);

	List<SyncTaskInfo> getAllSyncTaskInfo();
}
