/*
 * Rebuilds a runnable task from a stored SyncTaskInfo by loading the named class and letting it
 * parse its parameters.
 */
package com.valteza.comm.sync.imp;

import android.content.Context;

import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.sync.imp.synctask.ParamBean;

/**
 * Builds a task from its record: the ParamBean named by className, filled from param.
 */
public class SimpleSyncTaskFactory {
	private Context context;

	public SimpleSyncTaskFactory(Context context) {
		this.context = context;
	}

	public SyncTask<?> getTask(SyncTaskInfo syncTaskInfo) {
		try {
			// Each call initialises the class through the app's class loader and needs a public
			// no-argument constructor; a class that isn't a ParamBean fails with
			// ClassCastException, which is not wrapped.
			ParamBean paramBean = (ParamBean) Class.forName(syncTaskInfo.className, true,
					context.getClassLoader()).newInstance();
			paramBean.parse(syncTaskInfo.param);
			return paramBean.getSyncTask();
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("no task class " + syncTaskInfo.className, e);
		} catch (InstantiationException e) {
			throw new IllegalArgumentException("cannot make " + syncTaskInfo.className, e);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException("cannot make " + syncTaskInfo.className, e);
		}
	}
}
