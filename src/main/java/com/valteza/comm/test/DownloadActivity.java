/*
 * Shows one row per stored download and rebuilds the whole list whenever content under
 * DownloadDB.URI changes.
 */
package com.valteza.comm.test;

import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valteza.comm.net.DownloadManager;
import com.valteza.comm.test.activity.BaseActivity;
import com.valteza.comm.test.db.bean.Download;
import com.valteza.comm.test.db.help.DownloadDB;
import com.valteza.comm.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the downloads DownloadDB holds, with their progress and state, and follows their changes.
 */
public class DownloadActivity extends BaseActivity {
	ArrayAdapter<String> adapter;
	DownloadDB downloadDB;
	/**
	 * The Handler belongs to the thread that creates the activity, the main thread, so onChange
	 * may touch the adapter.
	 */
	ContentObserver observer = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			refresh();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView listView = new ListView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(adapter);
		setContentView(listView);
		downloadDB = new DownloadDB(this);
		// Descendants are included, so a change under any URI beneath DownloadDB.URI also
		// refreshes the list.
		getContentResolver().registerContentObserver(DownloadDB.URI, true, observer);
		// Fills the list once, because the observer fires only on later changes.
		refresh();
	}

	void refresh() {
		List<String> rows = new ArrayList<String>();
		for (Download download : downloadDB.getAll()) {
			// Each row reads as name, progress and state, for example "name  42%  DOWNLOAD".
			rows.add(FileUtils.removeParam(FileUtils.getFileName(download.url)) + "  " + download.progress + "%  "
					+ stateName(download.state));
		}
		adapter.clear();
		adapter.addAll(rows);
	}

	private String stateName(int state) {
		// Maps the stored int back to its DownloadState, so 3 gives "PAUSE"; an unknown value
		// shows as "".
		for (DownloadManager.DownloadState downloadState : DownloadManager.DownloadState.values()) {
			if (downloadState.getValue() == state) {
				return downloadState.name();
			}
		}
		return "";
	}

	@Override
	protected void onDestroy() {
		// Stops change notices before closing the database that refresh reads.
		getContentResolver().unregisterContentObserver(observer);
		downloadDB.close();
		super.onDestroy();
	}
}
