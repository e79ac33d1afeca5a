/*
 * Binds the activity to ValtezaDownloadService as soon as it is built and keeps the service's
 * Messenger once connected; doUnbindService and onDestroy undo the binding.
 */
package com.valteza.comm.test.activity.i.imp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

import com.valteza.comm.test.service.ValtezaDownloadService;

/**
 * Service "download_service": the activity's binding to ValtezaDownloadService.
 */
public class DownloadImp {
    Activity activity;
    /**
     * Null until onServiceConnected runs, and null again after a disconnect or an unbind, so
     * callers must check it before sending.
     */
    Messenger service;
    boolean isBound = false;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = new Messenger(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public DownloadImp(Activity activity) {
        this.activity = activity;
        // isBound holds bindService's result, so a bind that failed is never unbound later.
        isBound = activity.bindService(new Intent(activity, ValtezaDownloadService.class), connection,
                Context.BIND_AUTO_CREATE);
    }

    public void doUnbindService() {
        if (isBound) {
            activity.unbindService(connection);
            isBound = false;
            service = null;
        }
    }

    /**
     * Call this last: it unbinds through the activity before dropping the reference to it.
     */
    public void onDestroy() {
        doUnbindService();
        activity = null;
    }
}
