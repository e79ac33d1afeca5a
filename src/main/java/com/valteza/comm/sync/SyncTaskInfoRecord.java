package com.valteza.comm.sync;

import java.util.List;

/**
 * Keeps the task records. The int results are the numbers of rows changed.
 */
public interface SyncTaskInfoRecord {
	List<SyncTaskInfo> getAll();

	int create(SyncTaskInfo syncTaskInfo);

	int update(SyncTaskInfo syncTaskInfo);

	int save(SyncTaskInfo syncTaskInfo);

	int delete(SyncTaskInfo syncTaskInfo);
}
