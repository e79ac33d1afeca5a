/*
 * A bound service that owns a SimpleSyncManager and lets clients start, stop or delete sync tasks
 * by sending Messages that carry a SyncTaskInfo. The manager is an anonymous subclass whose two
 * stateChange overloads copy the new state and progress into the task's SyncTaskInfo. When
 * SaveFilter allows it, they broadcast TASK_STATE_CHANGE, which NotificationService listens for.
 * The manager is created in onCreate and shut down and cleared in onDestroy, and the handler skips
 * task messages while it is null.
 */
package com.valteza.comm.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;

import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.sync.imp.SimpleSyncManager;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncTaskService extends Service {
	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Start, stop and delete expect a SyncTaskInfo in msg.obj. MSG_STOP_ALL has no case of its own
	 * and goes to the default branch.
	 */
	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 2;
	public static final int MSG_START_TASK = 3;
	public static final int MSG_STOP_TASK = 4;
	public static final int MSG_STOP_ALL = 5;
	public static final int MSG_DELETE_TASK = 6;

	// 接收客户端消息
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	// 注册客户端列表
	ArrayList<Messenger> mClients = new ArrayList<>();

	@Override
	public IBinder onBind(Intent intent) {
		logger.debug("onBind()绑定服务");
		return mMessenger.getBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		logger.debug("onUnbind()解绑服务");
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		logger.debug("onRebind()绑定服务");
		super.onRebind(intent);
	}

	@SuppressLint("HandlerLeak")
	class IncomingHandler extends Handler {
		/**
		 * Entries are placed so that names[msg.what] gives the constant's name for the codes 0 to
		 * 6, and they are used only in the log line.
		 */
		String names[] = new String[] { "", "MSG_REGISTER_CLIENT", "MSG_UNREGISTER_CLIENT", "MSG_START_TASK",
				"MSG_STOP_TASK", "MSG_STOP_ALL", "MSG_DELETE_TASK" };

		@Override
		public void handleMessage(android.os.Message msg) {
			logger.debug("handleMessage msg.what=" + msg.what + ";" + names[msg.what]);
			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				mClients.add(msg.replyTo);
				break;
			case MSG_UNREGISTER_CLIENT:
				mClients.remove(msg.replyTo);
				break;
			// The three task commands share one type and null guard, then switch on what again to
			// choose the manager call.
			case MSG_START_TASK:
			case MSG_STOP_TASK:
			case MSG_DELETE_TASK: // 删除任务
				// The message is dropped when obj is not a SyncTaskInfo or when the manager has
				// already been cleared by onDestroy.
				if (null != msg.obj && msg.obj instanceof SyncTaskInfo && null != simpleSyncManager) {
					SyncTaskInfo task = (SyncTaskInfo) msg.obj;
					switch (msg.what) {
					case MSG_START_TASK:
						simpleSyncManager.startTask(task);
						break;
					case MSG_STOP_TASK:
						simpleSyncManager.stopTask(task);
						break;
					case MSG_DELETE_TASK:
						simpleSyncManager.deleteTask(task);
						break;
					default:
						break;
					}
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	SimpleSyncManager simpleSyncManager;

	@Override
	public void onCreate() {
		logger.debug("onCreate()创建服务");
		super.onCreate();
		// A new manager is built only when there is none or the existing one reports it is shut
		// down.
		if (null == simpleSyncManager || simpleSyncManager.isShutdown()) {
			simpleSyncManager = new SimpleSyncManager(this, 3) {

				private SaveFilter saveFilter = new SaveFilter();

				@Override
				public void stateChange(SyncTask<?> syncTask, SyncTask.State state, int size, String msg) {
					// The task info is updated in place before filtering, so isSend and the
					// broadcast see the new state and progress. super.stateChange runs whether or
					// not a broadcast was sent.
					SyncTaskInfo task = getSyncTaskInfo(syncTask);
					task.state = state.getValue();
					task.progress = size;
					if (saveFilter.isSend(task)) {
						// 发送广播通知状态变化
						Intent intent = new Intent();
						intent.setAction("com.valteza.action.TASK_STATE_CHANGE");
						intent.putExtra("data", getSyncTaskInfo(syncTask));
						// The package name is the receiver permission, so only receivers holding a
						// permission by that name get the broadcast. NotificationService registers
						// with the same name as its broadcaster permission.
						SyncTaskService.this.sendBroadcast(intent, SyncTaskService.this.getApplicationInfo().packageName);
					}
					super.stateChange(syncTask, state, size, msg);
				}

				@Override
				public void stateChange(SyncTask<?> syncTask, SyncTask.State state, int size) {
					SyncTaskInfo task = getSyncTaskInfo(syncTask);
					task.state = state.getValue();
					task.progress = size;
					if (saveFilter.isSend(task)) {
						// 发送广播通知状态变化
						Intent intent = new Intent();
						intent.setAction("com.valteza.action.TASK_STATE_CHANGE");
						intent.putExtra("data", getSyncTaskInfo(syncTask));
						SyncTaskService.this.sendBroadcast(intent, SyncTaskService.this.getApplicationInfo().packageName);
					}
					super.stateChange(syncTask, state, size);
				}
			};
		}

	}

	@Override
	public void onDestroy() {
		logger.debug("onDestroy()销毁服务");
		simpleSyncManager.shutdown();
		// Clearing the reference makes the handler's null guard drop task messages that arrive
		// after shutdown.
		simpleSyncManager = null;
		super.onDestroy();
	}

}
