package com.valteza.comm.sync.imp.synctask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valteza.comm.sync.SyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * A task's parameters, kept as strings. toString gives the text parse reads back, which is what a
 * SyncTaskInfo stores as its param.
 */
public abstract class ParamBean {
	private static final Gson GSON = new Gson();

	protected Map<String, String> param = new HashMap<String, String>();

	public void parse(String string) {
		param.clear();
		if (string != null && !"".equals(string)) {
			Map<String, String> map = GSON.fromJson(string, new TypeToken<Map<String, String>>() {
			}.getType());
			param.putAll(map);
		}
	}

	@Override
	public String toString() {
		return GSON.toJson(param);
	}

	public abstract SyncTask<?> getSyncTask();
}
