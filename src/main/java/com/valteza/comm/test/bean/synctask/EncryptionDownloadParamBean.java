/*
 * Stores a download URL and destination path in the inherited param map and builds a sync task
 * whose callable downloads the URL to the destination path plus ".temp", then writes a copy passed
 * through the cipher from Constant to the destination and deletes the temp file. A destination
 * file with no temp file beside it therefore marks a finished download, and call skips the network
 * in that case. Progress reaches stateChange as a percentage, throttled by isSend. stop and delete
 * set flags and stop the running downloader, and the end of call reads those flags to choose the
 * final state or to remove the files.
 */
package com.valteza.comm.test.bean.synctask;

import com.valteza.comm.net.DownloadManager;
import com.valteza.comm.net.Downloader;
import com.valteza.comm.net.imp.SimpleDownloader;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.imp.synctask.ParamBean;
import com.valteza.comm.sync.imp.synctask.SimpleSyncTask;
import com.valteza.comm.test.Constant;
import com.valteza.comm.util.FileUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;

/**
 * 下载参数
 *
 */
public class EncryptionDownloadParamBean extends ParamBean{
	/**
	 * Keys into the param map; call checks that both are present before doing anything.
	 */
	private static String URL = "url";
	private static String DESTPATH = "destPath";


	public EncryptionDownloadParamBean(){

	}
	public EncryptionDownloadParamBean(String url, String destPath){
		param.put(URL, url);
		param.put(DESTPATH, destPath);
	}
	public void setURL(String url){
		param.put(URL, url);
	}
	public String getURL(){
		return param.get(URL);
	}

	public void setDestPath(String destPath){
		param.put(DESTPATH, destPath);
	}
	public String getDestPath(){
		return param.get(DESTPATH);
	}

	@Override
	public SyncTask<?> getSyncTask() {
		// Each call builds a new callable, so the progress record and the stop and delete flags
		// are not shared between tasks.
		return new SimpleSyncTask<Boolean>(new MySimpleCallable());
	}

	public class MySimpleCallable extends SimpleSyncTask.SimpleCallable<Boolean>{
		private String suffix = ".temp";
		/**
		 * Holds the byte count last reported for each "url:destPath" key, not a time.
		 */
		private Map<String, Long> lastSendTime = new HashMap<String, Long>();
		/**
		 * 200 * 1024 = 204800 bytes must pass between two progress reports.
		 */
		private int interval = 200 * 1024;
		boolean isDelete = false;
		boolean isStop = false;

		/**
		 * 下载进度回调较频繁，这里限制为进度每增加一定字节数才发送一次回调
		 * @param state
		 * @param newPercent
		 * @param fileSize
		 * @param url
		 * @param destPath
		 * @return
		 */
		private boolean isSend(DownloadManager.DownloadState state, long newPercent,	long fileSize, String url, String destPath) {
			String key = url +":"+destPath;
			// The first call for a key always reports and records 0 as the starting point.
			if(!lastSendTime.containsKey(key)){
				lastSendTime.put(key, 0l);
				return true;
			}

			//距离上次发送的进度超过间隔字节数，或下载结束、停止、暂停时发送进度
			if((newPercent - lastSendTime.get(url +":"+destPath) > interval )
					||	newPercent == fileSize
					|| state == DownloadManager.DownloadState.STOP
					|| state == DownloadManager.DownloadState.PAUSE){
				lastSendTime.put(key, newPercent);
				return true;
			}
			return false;
		}
		SimpleDownloader simpleDownloader;

		private InputStream encryption(InputStream is){
			CipherInputStream cis = null;
			try {
				// The cipher is set up in encrypt mode, so reading from the wrapping stream yields
				// the encrypted bytes of the temp file.
				Cipher c = Constant.getDESCipher();
				c.init(Cipher.ENCRYPT_MODE, Constant.DESKEY);
				cis = new CipherInputStream(is, c);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			}
			if(cis == null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return is;
			}
			return cis;
		}

		@Override
		public Boolean call() throws Exception {
			boolean isOk = false;
			// A missing parameter returns false without any state change.
			if(!param.containsKey(URL) || !param.containsKey(DESTPATH)){
				//参数未设置,直接返回
				return isOk;
			}

			String tempFilePath = getDestPath() + suffix;
			// Destination present and temp file absent means an earlier run already finished, so
			// STOP at 100 is reported and nothing is downloaded.
			if(!FileUtils.checkFileExists(tempFilePath)
					&& FileUtils.checkFileExists(getDestPath()))
			{
				//已经下载完成，不需要在下载了
				isOk = true;
				stateChange(SyncTask.State.STOP, 100);
			}else{
				//未下载完成，开始下载
				simpleDownloader = new SimpleDownloader(getURL(), tempFilePath);
				isOk = simpleDownloader.download(new Downloader.StatePrinter() {
					@Override
					public void print(long newPercent, long fileSize) {
						if (isSend(DownloadManager.DownloadState.DOWNLOAD, newPercent, fileSize, getURL(), getDestPath())) {
							// The percentage is worked out in long before the int cast, e.g.
							// 512000 of 1024000 bytes gives 51200000 / 1024000 = 50.
							stateChange(SyncTask.State.START, (int) (newPercent * 100 / fileSize));
						}
					}
				});
				boolean error = !isOk;
				// A failure caused by stop() is reported as STOP rather than ERROR.
				if (!isOk && isStop) {
					//由于关闭引起的失败保存为停止状态
					error = false;
				}

				// When delete was requested during the download, the files are removed and INVALID
				// is reported instead of a final progress state.
				if (isDelete) {
					_delete();
				} else {
					// The download counts as finished only when the byte count has reached a
					// positive file size; the old destination is then replaced by the encrypted
					// copy and the temp file is removed, which is what the check at the start of
					// call relies on.
					if(simpleDownloader.getPercent() >= simpleDownloader.getFileSize() && simpleDownloader.getFileSize() > 0) {
						//下载完成
						FileUtils.deleteFile(getDestPath());
						FileUtils.createFileFromInputStream(encryption(new FileInputStream(tempFilePath)), getDestPath());
						FileUtils.deleteFile(tempFilePath);
					}
					// A file size of zero or less gives 0 percent, so nothing is divided by it.
					if (simpleDownloader.getFileSize() > 0) {
						stateChange(error ? SyncTask.State.ERROR : SyncTask.State.STOP,
								(int) ((simpleDownloader.getPercent() * 100) / simpleDownloader.getFileSize()));
					} else {
						stateChange(error ? SyncTask.State.ERROR : SyncTask.State.STOP,
								0);
					}
				}
			}
			return isOk;
		}
		@Override
		public void delete() {
			// Before any download has started the files are removed at once; otherwise the flag is
			// set and call does the cleanup after the downloader stops.
			if (simpleDownloader != null) {
				isDelete = true;
				simpleDownloader.stop();
			} else {
				_delete();
			}
		}
		private void _delete() {
			if(param.containsKey(URL) && param.containsKey(DESTPATH)){
				FileUtils.deleteFile(getDestPath()+suffix);
				FileUtils.deleteFile(getDestPath());
			}
			stateChange(SyncTask.State.INVALID, 0);
		}
		@Override
		public void stop() {
			// Has no effect before a download has started.
			if (simpleDownloader != null) {
				isStop = true;
				simpleDownloader.stop();
			}
		}
	}
}
