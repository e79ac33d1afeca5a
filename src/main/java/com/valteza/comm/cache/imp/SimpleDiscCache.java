/*
 * Caches Serializable values on disk as one file per key under cacheDir, using Java object
 * serialization. updateCache writes the value and returns it. getCache reads it back and returns
 * null when the file is missing or cannot be deserialized. The two methods share only the
 * directory and keep no copy in memory.
 */
package com.valteza.comm.cache.imp;

import com.valteza.comm.cache.Cache;
import com.valteza.comm.util.IO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 仅将对象缓存到磁盘，使用Java对象序列化方式
 * 
 * @param <T>
 */
public class SimpleDiscCache<T extends Serializable> implements Cache<T> {

	private Logger logger = LoggerFactory.getLogger(SimpleDiscCache.class);

	private File cacheDir;

	public SimpleDiscCache(File cacheDir) {
		this.cacheDir = cacheDir;
	}

	@Override
	public T updateCache(String key, T t) {

		// If cacheDir is missing or is a plain file, it is deleted and recreated as a directory,
		// so that the file for the key can be opened inside it.
		if (!cacheDir.isDirectory()) {
			cacheDir.delete();
			cacheDir.mkdirs();
		}

		logger.debug("更新key为" + key + "的缓存对象");
		ObjectOutputStream oos = null;
		try {
			// The key is used as the file name inside cacheDir. If the open or the write fails,
			// the error is printed and t is still returned, so the caller cannot tell whether it
			// was saved.
			FileOutputStream fos = new FileOutputStream(new File(cacheDir, key));
			oos = new ObjectOutputStream(fos);
			oos.writeObject(t);
			oos.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IO.close(oos);
		}
		return t;
	}

	@SuppressWarnings("unchecked")
	@Override
	public T getCache(String key) {
		logger.debug("获取key为" + key + "的缓存对象");
		FileInputStream fis = null;
		ObjectInputStream oin = null;
		T t = null;
		try {
			fis = new FileInputStream(new File(cacheDir, key));
			oin = new ObjectInputStream(fis);
			// This is an unchecked cast. A file that holds another type fails only when the caller
			// uses the result.
			t = (T) oin.readObject();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			IO.close(oin);
			IO.close(fis);
		}
		return t;
	}

}
