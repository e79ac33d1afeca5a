package com.valteza.comm.test.bean.synctask;

import com.valteza.comm.sync.SyncTaskInfo;

/**
 * What a task is about. toString gives the id a SyncTaskInfo carries, "task_<taskType>_<userId>_<id>",
 * and parse reads it back.
 */
public class TaskInfo {
	private static final String PREFIX = "task";

	public int id;
	public int taskType;
	public int userId;

	@Override
	public String toString() {
		return PREFIX + "_" + taskType + "_" + userId + "_" + id;
	}

	/**
	 * @throws IllegalArgumentException when the info's id was not made by toString
	 */
	public static TaskInfo parse(SyncTaskInfo syncTaskInfo) {
		String[] parts = syncTaskInfo.id == null ? new String[0] : syncTaskInfo.id.split("_");
		if (parts.length != 4 || !PREFIX.equals(parts[0])) {
			throw new IllegalArgumentException("not a TaskInfo id: " + syncTaskInfo.id);
		}
		TaskInfo taskInfo = new TaskInfo();
		try {
			taskInfo.taskType = Integer.parseInt(parts[1]);
			taskInfo.userId = Integer.parseInt(parts[2]);
			taskInfo.id = Integer.parseInt(parts[3]);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("not a TaskInfo id: " + syncTaskInfo.id, e);
		}
		return taskInfo;
	}
}
