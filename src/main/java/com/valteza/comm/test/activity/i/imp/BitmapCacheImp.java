/*
 * A single SimpleMemoryCache of bitmaps for the whole process, reached only through getInstance.
 */
package com.valteza.comm.test.activity.i.imp;

import android.graphics.Bitmap;

import com.valteza.comm.cache.imp.SimpleMemoryCache;

/**
 * Process-wide bitmap cache, held in memory.
 */
public class BitmapCacheImp extends SimpleMemoryCache<Bitmap> {
    private static BitmapCacheImp instance;

    /**
     * Synchronized so that two first calls on different threads cannot create two caches.
     */
    public static synchronized BitmapCacheImp getInstance() {
        if (instance == null) {
            instance = new BitmapCacheImp();
        }
        return instance;
    }

    private BitmapCacheImp() {
    }
}
