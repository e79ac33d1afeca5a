/*
 * Watches connectivity broadcasts while the service lives and, each time the device goes from no
 * active network to having one, asks AppHelper to restart pending study-record uploads through the
 * SyncTaskHelper fetched in onCreate. The receiver is registered in onCreate and unregistered in
 * onDestroy, so reconnects are only noticed between those two calls.
 */
package com.valteza.gansu.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valteza.comm.test.activity.BaseService;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.gansu.utils.AppHelper;

public class NetListenService extends BaseService {
    SyncTaskHelper syncTaskHelper;
    NetworkReceiver networkReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Looked up by this custom service name and cast; runTask hands it to AppHelper, which
        // does nothing when it is null.
        syncTaskHelper = (SyncTaskHelper) getSystemService("synctask_service");
        networkReceiver = new NetworkReceiver();
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    private void runTask() {
        AppHelper.autoSubmitStudyRecord(syncTaskHelper);
    }

    class NetworkReceiver extends BroadcastReceiver {

        /**
         * Starts false, so the first broadcast that finds an active network counts as a reconnect
         * and triggers an upload.
         */
        boolean existActiveNetwork = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only when the state differs from the last one seen, so repeated broadcasts with
            // the same state are ignored.
            if (existActiveNetwork != existActiveNetwork(context)) {
                existActiveNetwork = ! existActiveNetwork;
                if (existActiveNetwork) runTask(); // 如果上一个网络状态为false,那么就是重连
            }
        }

        private boolean existActiveNetwork(Context context) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            // Any non-null active network counts as connected; whether it is actually connected is
            // not checked.
            return info != null;
        }

    }
}
