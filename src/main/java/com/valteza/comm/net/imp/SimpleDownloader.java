/*
 * Downloads a URL into a local file and resumes from the bytes already on disk. The existing file
 * length becomes the start offset, sent as a Range header. The server's Content-Range reply resets
 * the offset and total size. Chunks are then written at that offset, and progress goes to an
 * optional printer. stop() clears a volatile flag that the copy loop checks between reads.
 */
package com.valteza.comm.net.imp;

import com.valteza.comm.net.Downloader;
import com.valteza.comm.util.IO;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleDownloader implements Downloader {

	private Logger logger = LoggerFactory.getLogger(getClass());

	private String url = "";
	private String destPath = "";

	/**
	 * Total size taken from the server; it can be -1 when the length is unknown.
	 */
	private long fileSize = 0;
	/**
	 * Bytes written so far, which is also the file offset for the next write.
	 */
	private long percent = 0;

	private volatile boolean run = true;

	public SimpleDownloader(String url, String destPath) {
		this.url = url;
		this.destPath = destPath;
	}

	@Override
	public boolean download() {
		return download(null);
	}

	/** true 下载完成 false 下载失败 */
	@Override
	public boolean download(StatePrinter printer) {
		// The flag is never set back to true, so a stopped instance refuses every later download.
		if (!run)
			return false;

		boolean isOK = false;

		logger.debug("准备下载,URL:" + url + ";DestPath:" + destPath);
		HttpURLConnection conn = null;
		URL _url = null;
		BufferedInputStream is = null;
		RandomAccessFile output = null;
		byte[] data = new byte[1024 * 256];// 256K

		try {
			File location = new File(destPath).getAbsoluteFile();
			if (location.exists()) {
			} else {
				if (!location.getParentFile().exists()) {
					location.getParentFile().mkdirs();
				} else {
					if (!location.getParentFile().isDirectory())
						return false;
				}
			}

			// Mode "rwd" writes file content to the device on each write, so a partial file
			// survives a crash.
			output = new RandomAccessFile(destPath, "rwd");
			// For a 1000-byte leftover file, the request asks for "bytes=1000-".
			percent = output.length();

			// 对特殊字符进行编码
			String temp = urlEncoder(url);

			_url = new URL(temp);
			conn = (HttpURLConnection) _url.openConnection();

			if (percent > 0) {
				// 断点续传的关键
				conn.setRequestProperty("Range", "bytes=" + percent + "-");
			}

			// 这行的意义在于让conn联系服务器产生连接
			int responseCode = conn.getResponseCode();
			if (responseCode >= 200 && responseCode <= 206) {
				// Content-Range的格式: bytes 起始-结束/文件大小
				String rangeName = "Content-Range";
				String length = conn.getHeaderField(rangeName);

				// Without Content-Range the server sent the whole body. If its length equals what
				// is already on disk, the download counts as stopped; otherwise the file is emptied
				// and writing restarts at offset 0.
				if (length == null || "".equals(length)) {
					fileSize = conn.getContentLength();
					if (conn.getContentLength() == percent) {
						run = false;
					} else {
						percent = 0;
						output.setLength(0);
					}
				} else {
					// "bytes 1000-4999/5000" becomes "1000-4999/5000", which gives fileSize 5000
					// and percent 1000.
					length = length.replace("bytes ", "");

					int fileLengthEndIndex = length.indexOf("/");
					// Without a "/", fileSize and percent keep their previous values.
					if (fileLengthEndIndex > 0) {
						try {
							fileSize = Long.parseLong(length.substring(fileLengthEndIndex + 1));
							int percentEndIndex = length.indexOf("-");
							percent = Long.parseLong(length.substring(0, percentEndIndex));
						} catch (Exception e) {
							// An unparsable range stops the download instead of writing at a wrong
							// offset.
							run = false;
						}
					}
				}
				if (run) {
					logger.debug("开始下载,URL:" + url + ";DestPath:" + destPath);
				}
				if (printer != null) {
					printer.print(percent, fileSize);
				}
				// 指定开始拷贝的位置
				output.seek(percent);
				is = new BufferedInputStream(conn.getInputStream());

				int len;
				// Because run is checked before each read, stop() takes effect within one 256K
				// chunk.
				while (run && (len = is.read(data)) != -1) {
					// 开始拷贝
					output.write(data, 0, len);
					percent += len;
					if (printer != null) {
						printer.print(percent, fileSize);
					}
				}

				// Success needs the stream to end with run still true.
				if (run) {
					logger.debug("下载ok,URL:" + url + ";DestPath:" + destPath);
					isOK = true;
				}
				if (!run) {
					logger.debug("停止下载,URL:" + url + ";DestPath:" + destPath);
				}
			} else {
				logger.debug("ResponseCode不在200~206之间,ResponseCode为" + responseCode + ",无法下载");
				// 重新连接以获取文件大小
				conn.disconnect();
				// The new connection carries no Range header, so the reported length is that of
				// the whole resource.
				conn = (HttpURLConnection) _url.openConnection();
				fileSize = conn.getContentLength();
			}
		} catch (MalformedURLException e) {
			logger.debug("下载失败,url错误,URL:" + url + ";DestPath:" + destPath);
			e.printStackTrace();
		} catch (IOException e) {
			logger.debug("下载失败,io异常,URL:" + url + ";DestPath:" + destPath);
			e.printStackTrace();
		} finally {
			IO.close(output);
			IO.close(is);
			if (conn != null)
				conn.disconnect();
		}
		return isOK;
	}

	@Override
	public long getFileSize() {
		return fileSize;
	}

	@Override
	public long getPercent() {
		return percent;
	}

	@Override
	public void stop() {
		this.run = false;
	}

	/**
	 * The multi-argument URI constructor quotes illegal characters, and toASCIIString escapes
	 * non-ASCII ones. Any fragment is dropped, and on a parse failure the original string is
	 * returned.
	 */
	private String urlEncoder(String url) {
		if (url == null || "".equals(url))
			return "";

		try {
			String temp = url;

			URL _url = new URL(url);
			URI uri = new URI(_url.getProtocol(), _url.getAuthority(), _url.getPath(), _url.getQuery(), null);
			temp = uri.toASCIIString();

			return temp;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		return url;
	}
}
