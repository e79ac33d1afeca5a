/*
 * Keeps values in a HashMap by string key, each wrapped in a SoftReference so the garbage
 * collector may reclaim it when memory is low. A reclaimed value then reads as null, just like an
 * unknown key.
 */
package com.valteza.comm.cache.imp;

import com.valteza.comm.cache.Cache;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 仅缓存到内存，此缓存会在内存不足时回收缓存对象
 * 
 * @param <T>
 */
public class SimpleMemoryCache<T> implements Cache<T> {

	private Logger logger = LoggerFactory.getLogger(SimpleMemoryCache.class);

	private HashMap<String, SoftReference<?>> cache = new HashMap<String, SoftReference<?>>();

	@Override
	public T updateCache(String key, T t) {
		logger.debug("更新key为" + key + "的缓存对象");
		if (cache.containsKey(key)) {
			cache.remove(key);
		}
		cache.put(key, new SoftReference<T>(t));
		return t;
	}

	@SuppressWarnings("unchecked")
	@Override
	public T getCache(String key) {
		logger.debug("获取key为" + key + "的缓存对象");
		if (cache.containsKey(key)) {
			SoftReference<T> softReference = (SoftReference<T>) cache.get(key);
			// This returns null once the value has been reclaimed, and the stale entry stays in
			// the map.
			return softReference.get();
		}
		return null;
	}

}
