/*
 * Sends a GET or POST over HttpURLConnection and turns a 2xx JSON answer into the requested type
 * with Gson. Both public methods go through exchange, which fills the URL placeholders, writes an
 * optional JSON body, and maps any non-2xx status or exception to null.
 */
package com.valteza.comm.net.imp;

import com.google.gson.Gson;
import com.valteza.comm.cache.imp.SimpleDiscCache;
import com.valteza.comm.util.FileUtils;
import com.valteza.comm.util.IO;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches and posts JSON. The NoCache methods always ask the server; the disc cache is kept for
 * callers that cache answers.
 */
public class SimpleHttpHelper {
	private Logger logger = LoggerFactory.getLogger(getClass());
	private Gson gson = new Gson();
	protected SimpleDiscCache<String> discCache;

	public SimpleHttpHelper(SimpleDiscCache<String> discCache) {
		this.discCache = discCache;
	}

	/**
	 * Returns null on any failure.
	 */
	public <T> T getForObjectNoCache(String url, Class<T> responseType, Map<String, ?> urlVariables) {
		return exchange("GET", url, null, responseType, urlVariables);
	}

	/**
	 * The request goes as a JSON body. Returns null on any failure.
	 */
	public <T> T postForObjectNoCache(String url, Object request, Class<T> responseType, Map<String, ?> uriVariables) {
		return exchange("POST", url, request, responseType, uriVariables);
	}

	private <T> T exchange(String method, String url, Object request, Class<T> responseType, Map<String, ?> variables) {
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(expand(url, variables)).openConnection();
			// Allows 5 s to connect and 10 s per read; going over either throws, so the call
			// returns null.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod(method);
			conn.setRequestProperty("Accept", "application/json");
			// A body is sent only when request is non-null, so a POST with a null request goes out
			// without one.
			if (request != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				out = conn.getOutputStream();
				out.write(gson.toJson(request).getBytes("UTF-8"));
				out.flush();
			}
			// Integer division sorts statuses into classes: 204 gives 2 and passes, while 304 or
			// 404 give 3 or 4 and return null.
			if (conn.getResponseCode() / 100 != 2) {
				logger.debug(method + " " + url + " answered " + conn.getResponseCode());
				return null;
			}
			in = conn.getInputStream();
			return gson.fromJson(new String(FileUtils.toBytes(in), "UTF-8"), responseType);
		} catch (Exception e) {
			logger.debug(method + " " + url + " failed: " + e);
			return null;
		} finally {
			IO.close(out);
			IO.close(in);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Replaces each {name} of the URL with its URL-encoded value from the map.
	 */
	private String expand(String url, Map<String, ?> variables) throws Exception {
		if (variables != null) {
			for (Map.Entry<String, ?> entry : variables.entrySet()) {
				// Values go through String.valueOf, so null becomes "null", and URLEncoder turns a
				// space into "+": "/u/{id}" with id "a b" gives "/u/a+b". Placeholders with no
				// entry stay as they are.
				url = url.replace("{" + entry.getKey() + "}",
						URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			}
		}
		return url;
	}
}
