package com.valteza.comm.cache;

/**
 * Keeps objects by key.
 *
 * @param <T>
 */
public interface Cache<T> {
	/**
	 * Stores t under key and returns it.
	 */
	T updateCache(String key, T t);

	/**
	 * Returns the object stored under key, or null.
	 */
	T getCache(String key);
}
