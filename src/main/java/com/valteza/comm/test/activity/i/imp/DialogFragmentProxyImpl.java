/*
 * Implementation of the dialogfragmentproxy_service interface that keeps the activity passed to
 * its constructor.
 */
package com.valteza.comm.test.activity.i.imp;

import android.app.Activity;

import com.valteza.comm.test.activity.i.DialogFragmentProxy;

public class DialogFragmentProxyImpl implements DialogFragmentProxy {
    Activity activity;

    public DialogFragmentProxyImpl(Activity activity) {
        this.activity = activity;
    }
}
