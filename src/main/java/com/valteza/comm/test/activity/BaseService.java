/*
 * Service that creates a SyncTaskHelperImp the first time "synctask_service" is requested and
 * returns the same instance on later requests. Other names go to the framework. On destroy the
 * helper is unbound and destroyed, then dropped.
 */
package com.valteza.comm.test.activity;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.valteza.comm.test.activity.i.imp.SyncTaskHelperImp;

/**
 * 基本的系统Service服务，用于增加SyncTask服务支持，开发者一般继承于此<br/>
 * 其中的getSystemService通过我们自定义的常量就能获取到对应的服务
 */
public class BaseService extends Service {
    SyncTaskHelperImp syncTaskHelper;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }

    @Override
    public void onDestroy() {

        if (syncTaskHelper != null) {
            syncTaskHelper.doUnbindService();
            syncTaskHelper.onDestroy();
        }
        // Clearing the field means a request after destruction builds a fresh helper.
        syncTaskHelper = null;
        super.onDestroy();
    }

    /**
     * 例如要获得同步任务的服务，可以使用 getSystemService("synctask_service")
     */
    @Override
    public Object getSystemService(String name) {

        if ("synctask_service".equals(name)) {
            if (syncTaskHelper == null) {
                syncTaskHelper = new SyncTaskHelperImp(this);
            }
            return syncTaskHelper;
        }
        return super.getSystemService(name);
    }
}
