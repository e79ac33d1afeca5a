/*
 * Starts downloads through a shared download manager and passes their progress to listeners
 * registered for each destination. download saves to destPath plus a trailing underscore, files
 * the caller's listener under that temporary name and makes this object the state listener.
 * updateState reports a percent to every listener for the temporary path; on STOP it drops them
 * and renames the file back to destPath. The listener map is the shared state and is guarded by
 * its own monitor.
 */
package com.valteza.comm.net.imp;

import com.valteza.comm.net.DownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioDownloadManager implements DownloadManager.DownloadStateListener {
	DownloadManager downloadManager = new SimpleDownloadManager(3);
	Map<String, List<PrepareListener>> prepareListenerMap = new HashMap<>();

	private static AudioDownloadManager audioDownloadManager;
	/**
	 * Creates the single instance on first use; synchronized so concurrent first calls get the
	 * same object.
	 */
	public static synchronized AudioDownloadManager getInstance() {
		if (audioDownloadManager == null) {
			audioDownloadManager = new AudioDownloadManager();
		}
		return audioDownloadManager;
	}
	private AudioDownloadManager() {
	}

	@Override
	public void updateState(DownloadManager.DownloadState downloadState, long downloadBytes, long allLen,
			String path, String destPath) {
		List<PrepareListener> prepareListeners;
		synchronized (prepareListenerMap) {
			if (prepareListenerMap.containsKey(destPath)) {
				// a copy, as download may add to the list while it is walked below
				prepareListeners = new ArrayList<>(prepareListenerMap.get(destPath));
			} else {
				prepareListeners = new ArrayList<>();
			}
		}
		// A total length of zero or less reports 0 instead of dividing.
		if (allLen > 0) {
			for (PrepareListener prepareListener : prepareListeners) {
				// Integer percent, e.g. 512 of 2048 bytes gives 100*512/2048 = 25.
				prepareListener.progress(path, destPath, (int) ((100 * downloadBytes) / allLen));
			}
		} else {
			for (PrepareListener prepareListener : prepareListeners) {
				prepareListener.progress(path, destPath, 0);
			}
		}
		if (DownloadManager.DownloadState.STOP.equals(downloadState)) {
			synchronized (prepareListenerMap) {
				if (prepareListenerMap.containsKey(destPath)) {
					prepareListenerMap.remove(destPath);
				}
			}
			// Cuts the last character, the underscore that download appends, so x.mp3_ is renamed
			// to x.mp3.
			new File(destPath).renameTo(new File(destPath.substring(0, destPath.length() - 1)));

		}
	}

	public void download(String path, String destPath, PrepareListener prepareListener) {
		String s = destPath + "_";
		synchronized (prepareListenerMap) {
			List<PrepareListener> prepareListeners;
			if (prepareListenerMap.containsKey(s)) {
				prepareListeners = prepareListenerMap.get(s);
			} else {
				prepareListeners = new ArrayList<>();
				prepareListenerMap.put(s, prepareListeners);
			}
			// Calling again with the same destPath adds another listener to the same list, and
			// each one gets every update.
			prepareListeners.add(prepareListener);
		}
		downloadManager.download(path, s, this);
	}

	/**
	 * Only the existence of the file at destPath is checked; path plays no part.
	 */
	public boolean isDownload(String path, String destPath) {
		File file = new File(destPath);
		if (file.exists()) {
			return true;
		} else {
			return false;
		}
	}

	public interface PrepareListener {
		void progress(String url, String destPath, int percent);
	}
}
