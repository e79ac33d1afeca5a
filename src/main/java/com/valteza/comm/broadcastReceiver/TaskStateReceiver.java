package com.valteza.comm.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the task-state broadcasts SyncTaskService sends and hands each one to
 * taskStateChange. The intent carries the changed SyncTaskInfo under "data".
 */
public abstract class TaskStateReceiver extends BroadcastReceiver {
    public static final String ACTION_TASK_STATE_CHANGE = "com.valteza.action.TASK_STATE_CHANGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_TASK_STATE_CHANGE.equals(intent.getAction())) {
            taskStateChange(context, intent);
        }
    }

    public abstract void taskStateChange(Context context, Intent intent);
}
