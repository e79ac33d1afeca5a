package com.valteza.comm.test.activity.i;

import android.content.Context;

/**
 * The context of the activity created last on each thread.
 */
public class ContextThreadLocal {
    private static final ThreadLocal<Context> CONTEXT = new ThreadLocal<Context>();

    public static void putContext(Context context) {
        CONTEXT.set(context);
    }
}
