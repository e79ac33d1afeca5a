package com.valteza.comm.test.activity.i.imp;

import android.app.Activity;

/**
 * Service "fileopener_service". It binds no service of its own, so there is nothing to unbind.
 */
public class FileOpenerImp {
    Activity activity;

    public FileOpenerImp(Activity activity) {
        this.activity = activity;
    }

    public void doUnbindService() {
    }
}
