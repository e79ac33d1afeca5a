/*
 * Runs sync tasks on a fixed thread pool and mirrors their progress into a persistent record.
 * startTask registers a SyncTaskInfo in syncTasks, paired with the task the factory builds, saves
 * the info as started, and submits the task. The StateListener callbacks update the mapped info in
 * place and write it to the record when SaveFilter allows. complete and handleException remove the
 * map entry. Records still marked START are reset to STOP at construction.
 */
package com.valteza.comm.sync.imp;

import android.content.Context;

import com.valteza.comm.sync.SyncManager;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.SyncTaskInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleSyncManager implements SyncManager, SyncTask.StateListener {

	private Logger logger = LoggerFactory.getLogger(getClass());

	private ExecutorService executorService;
	private SimpleSyncTaskInfoRecord simpleSyncTaskInfoRecord;
	private SimpleSyncTaskFactory simpleSyncTaskFactory;

	private Map<SyncTaskInfo, SyncTask<?>> syncTasks = new ConcurrentHashMap<SyncTaskInfo, SyncTask<?>>();

	public class SaveFilter {
		/**
		 * Measured in progress units: while a task is STARTed, a report whose progress has moved
		 * less than this since the last written value is not written.
		 */
		private int interval = 1;

		private Map<String, Integer> lastSendTime = new HashMap<String, Integer>();

		public synchronized boolean isSend(SyncTaskInfo syncTaskInfo) {
			String syncTaskId = syncTaskInfo.id;
			boolean b = false;
			// Trace with interval 1: the first report for an id is written and stores 0. Progress
			// 0 next is skipped, and progress 1 is written and stored. Any non-START state is
			// written and clears the entry, so a restart begins fresh.
			if (!this.lastSendTime.containsKey(syncTaskId)) {
				this.lastSendTime.put(syncTaskId, 0);
				b = true;
			} else if (syncTaskInfo.progress - this.lastSendTime.get(syncTaskId) < this.interval
					&& syncTaskInfo.state == SyncTask.State.START.getValue()) {
				b = false;
			} else {
				this.lastSendTime.put(syncTaskId, syncTaskInfo.progress);
				b = true;
			}
			if (syncTaskInfo.state != SyncTask.State.START.getValue()) {
				this.lastSendTime.remove(syncTaskId);
			}
			return b;
		}
	}

	private SaveFilter saveFilter = new SaveFilter();

	public SimpleSyncManager(Context context, int countThread) {
		this.simpleSyncTaskInfoRecord = new SimpleSyncTaskInfoRecord(context);
		this.simpleSyncTaskFactory = new SimpleSyncTaskFactory(context);
		// 把记录中的任务状态改成STOP
		for (SyncTaskInfo syncTaskInfo : this.simpleSyncTaskInfoRecord.getAll()) {
			if (syncTaskInfo.state == SyncTask.State.START.getValue()) {
				syncTaskInfo.state = SyncTask.State.STOP.getValue();
				this.simpleSyncTaskInfoRecord.update(syncTaskInfo);
			}
		}

		this.executorService = Executors.newFixedThreadPool(countThread);
	}

	/**
	 * 增加同步任务
	 */
	protected SyncTaskInfo addSyncTask(SyncTaskInfo syncTaskInfo) {
		// Keys compare by equals, so an info equal to a registered one reuses the existing entry
		// and task.
		if (!this.syncTasks.containsKey(syncTaskInfo)) {
			SyncTask<?> syncTask = this.simpleSyncTaskFactory
					.getTask(syncTaskInfo);
			syncTask.setStateListener(this);
			SyncTaskInfo t = null;
			// A positive _id is kept only if the stored row with that _id equals the caller's
			// info; otherwise the caller's _id is reset to 0 and a clone is registered instead.
			if (syncTaskInfo._id > 0) {
				t = this.simpleSyncTaskInfoRecord.query(syncTaskInfo._id);
				if (t == null || !t.equals(syncTaskInfo)) {
					t = null;
					syncTaskInfo._id = 0;
				}
			}
			if (t == null) {
				t = (SyncTaskInfo) syncTaskInfo.clone();
			}
			this.syncTasks.put(t, syncTask);
		}

		// Returns the registered key rather than the argument, so the caller changes the instance
		// that the callbacks later update.
		for (SyncTaskInfo tt : this.syncTasks.keySet()) {
			if (tt.equals(syncTaskInfo)) {
				return tt;
			}
		}
		return syncTaskInfo;
	}

	protected void removeSyncTask(SyncTaskInfo syncTaskInfo) {
		if (this.syncTasks.containsKey(syncTaskInfo)) {
			this.syncTasks.remove(syncTaskInfo);
		}
	}

	protected SyncTaskInfo getSyncTaskInfo(SyncTask<?> syncTask) {
		if (this.syncTasks.containsValue(syncTask)) {
			for (SyncTaskInfo tt : this.syncTasks.keySet()) {
				if (this.syncTasks.get(tt) == syncTask) {
					return tt;
				}
			}
		}
		return null;
	}

	protected SyncTask<?> getSyncTask(SyncTaskInfo syncTaskInfo) {
		if (this.syncTasks.containsKey(syncTaskInfo)) {
			return this.syncTasks.get(syncTaskInfo);
		}
		return null;
	}

	@Override
	public void startTask(SyncTaskInfo syncTaskInfo) {
		SyncTaskInfo addedSyncTaskInfo = this.addSyncTask(syncTaskInfo);
		addedSyncTaskInfo.state = SyncTask.State.START.getValue();
		this.simpleSyncTaskInfoRecord.save(addedSyncTaskInfo);
		// The caller's object gets the record's _id, by which deleteTask removes the row.
		syncTaskInfo._id = addedSyncTaskInfo._id;
		SyncTask<?> syncTask = this.getSyncTask(syncTaskInfo);
		if (syncTask != null) {
			this.executorService.submit(syncTask);
		}
	}

	@Override
	public void stopTask(SyncTaskInfo syncTaskInfo) {
		SyncTask<?> syncTask = this.getSyncTask(syncTaskInfo);
		// With no registered task, only the stored record is marked STOP; otherwise the task
		// itself is asked to stop.
		if (syncTask == null) {
			syncTaskInfo.state = SyncTask.State.STOP.getValue();
			this.simpleSyncTaskInfoRecord.update(syncTaskInfo);
		} else {
			syncTask.stop();
		}
	}

	@Override
	public void deleteTask(SyncTaskInfo syncTaskInfo) {
		SyncTask<?> syncTask = this.getSyncTask(syncTaskInfo);
		if (syncTask == null) {
			// An unregistered task is built from the info only so its delete can run.
			syncTask = this.simpleSyncTaskFactory.getTask(syncTaskInfo);
			syncTask.delete();
		} else {
			syncTask.delete();
		}
		// The record delete receives a fresh info that carries only the _id.
		SyncTaskInfo t = new SyncTaskInfo();
		t._id = syncTaskInfo._id;
		this.simpleSyncTaskInfoRecord.delete(t);
	}

	@Override
	public List<SyncTaskInfo> getAllSyncTaskInfo() {
		return new ArrayList<SyncTaskInfo>(this.syncTasks.keySet());
	}

	@Override
	public void stateChange(SyncTask<?> syncTask, SyncTask.State state,
			int progress, String param) {
		// Both overloads change the registered key in place, so getAllSyncTaskInfo shows the new
		// state; the stored row changes only when SaveFilter lets the report through.
		SyncTaskInfo syncTaskInfo = this.getSyncTaskInfo(syncTask);
		syncTaskInfo.state = state.getValue();
		syncTaskInfo.progress = progress;
		syncTaskInfo.param = param;
		if (this.saveFilter.isSend(syncTaskInfo)) {
			switch (state) {
			case START:
				break;
			default:
				break;
			}
			this.simpleSyncTaskInfoRecord.update(syncTaskInfo);
		}
	}

	@Override
	public void stateChange(SyncTask<?> syncTask, SyncTask.State state,
			int progress) {
		SyncTaskInfo syncTaskInfo = this.getSyncTaskInfo(syncTask);
		syncTaskInfo.state = state.getValue();
		syncTaskInfo.progress = progress;
		if (this.saveFilter.isSend(syncTaskInfo)) {
			switch (state) {
			case START:
				break;
			default:
				break;
			}
			this.simpleSyncTaskInfoRecord.update(syncTaskInfo);
		}
	}

	@Override
	public void handleException(SyncTask<?> syncTask, Throwable throwable) {
		SyncTaskInfo syncTaskInfo = this.getSyncTaskInfo(syncTask);
		this.logger.debug("执行任务：" + syncTaskInfo.toString() + "抛异常", throwable);
		// Reported before removal, because stateChange finds the info through the map.
		this.stateChange(syncTask, SyncTask.State.ERROR, syncTaskInfo.progress);
		this.removeSyncTask(syncTaskInfo);
	}

	@Override
	public void complete(SyncTask<?> syncTask) {
		SyncTaskInfo syncTaskInfo = this.getSyncTaskInfo(syncTask);
		this.logger.debug("执行任务：" + syncTaskInfo.toString() + "完成");
		this.stateChange(syncTask, SyncTask.State.STOP, syncTaskInfo.progress);
		this.removeSyncTask(syncTaskInfo);
	}

	public void shutdown() {
		// Stops each registered task and then shuts down the pool, which runs tasks already
		// submitted but accepts no new ones.
		for (SyncTaskInfo syncTaskInfo : getAllSyncTaskInfo()) {
			stopTask(syncTaskInfo);
		}
		executorService.shutdown();
	}

	public boolean isShutdown() {
		return executorService.isShutdown();
	}

	public void onDestroy() {
		simpleSyncTaskInfoRecord.close();
	}
}
