/*
 * A single SimpleMemoryCache of arbitrary objects for the whole process; the private constructor
 * leaves getInstance as the only way to reach it.
 */
package com.valteza.comm.test.activity.i.imp;

import com.valteza.comm.cache.imp.SimpleMemoryCache;

/**
 * Process-wide object cache, held in memory.
 */
public class ObjectCacheImp extends SimpleMemoryCache<Object> {
    private static ObjectCacheImp instance;

    public static synchronized ObjectCacheImp getInstance() {
        if (instance == null) {
            instance = new ObjectCacheImp();
        }
        return instance;
    }

    private ObjectCacheImp() {
    }
}
