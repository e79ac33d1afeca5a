package com.valteza.comm.test.activity.i;

import android.content.Context;

public interface Skin {
    /**
     * The chosen skin package's context, or null without one.
     */
    Context getContext();
}
