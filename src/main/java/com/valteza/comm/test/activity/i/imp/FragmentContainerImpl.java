/*
 * Implementation of the fragmentcontainer_service interface that keeps the activity passed to its
 * constructor.
 */
package com.valteza.comm.test.activity.i.imp;

import android.app.Activity;

import com.valteza.comm.test.activity.i.FragmentContainer;

public class FragmentContainerImpl implements FragmentContainer {
    Activity activity;

    public FragmentContainerImpl(Activity activity) {
        this.activity = activity;
    }
}
