/*
 * Shows one status notification per sync task, driven by task-state broadcasts, and offers a
 * package-installer intent when a download task completes. The receiver is registered in onCreate
 * and unregistered in onDestroy, and each SyncTaskInfo it unpacks goes to handle. handle keeps one
 * NotificationCompat.Builder per task _id, so later updates change the same notification, and
 * INVALID tasks have their notification cancelled. onBind returns null, so the service is started
 * rather than bound.
 */
package com.valteza.comm.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.SparseArray;

import com.valteza.comm.broadcastReceiver.TaskStateReceiver;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.sync.imp.synctask.paramBean.DownloadParamBean;
import com.valteza.comm.util.FileUtils;

import java.io.File;

public class NotificationService extends Service {
    NotificationManager mNM;

    /**
     * Reads the SyncTaskInfo stored under "data", the same key SyncTaskService uses when it
     * broadcasts.
     */
    TaskStateReceiver broadcastReceiver = new TaskStateReceiver() {
        @Override
        public void taskStateChange(Context context, Intent intent) {
            handle((SyncTaskInfo) intent.getParcelableExtra("data"));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // mNM is set before the receiver is registered, so handle never runs before the manager
        // exists.
        mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // only senders holding the app's signature permission, as SyncTaskService does, reach it
        registerReceiver(broadcastReceiver, new IntentFilter("com.valteza.action.TASK_STATE_CHANGE"),
                getApplicationInfo().packageName, null);
    }

    @Override
    public void onDestroy() {
        // The receiver is removed before mNM is cleared, so no late broadcast reaches handle with
        // a null manager.
        unregisterReceiver(broadcastReceiver);
        mNM = null;
    }

    public NotificationManager getNotificationManager() {
        return mNM;
    }

    /**
     * 显示功能消息
     */
    @SuppressWarnings("deprecation")
    public void showNotification(SyncTaskInfo task, Notification notification) {
        // task._id is the notification id, so showing and hiding the same task target one
        // notification.
        mNM.notify(task._id, notification);
    }

    /**
     * 隐藏功能消息
     */
    public void hideNotification(SyncTaskInfo task) {
        mNM.cancel(task._id);
    }

    /**
     * Builders are cached by task _id and are not removed, even on INVALID, so a later update for
     * the same id reuses the earlier builder and any content intent set on it.
     */
    SparseArray<NotificationCompat.Builder> builderSparseArray = new SparseArray<NotificationCompat.Builder>();

    @SuppressWarnings("deprecation")
    protected void handle(SyncTaskInfo task) {
        // INVALID cancels the notification and returns before any builder is created or changed.
        if (task.state == SyncTask.State.INVALID.getValue()) {
            hideNotification(task);
            return;
        }
        NotificationCompat.Builder mBuilder = builderSparseArray.get(task._id);

        if (null == mBuilder) {
            // The title is the file name from task.name, passed through removeParam. The text is
            // the progress plus "%", for example "40%", with an error suffix added when the state
            // is ERROR.
            mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(getApplicationInfo().icon)
                    .setContentTitle(FileUtils.removeParam(FileUtils.getFileName(task.name)))
                    .setContentText(task.progress + "%"
                            + (SyncTask.State.ERROR.getValue() == task.state ? "时 发生错误" : ""));
            builderSparseArray.put(task._id, mBuilder);
        } else {
            mBuilder.setContentTitle(FileUtils.removeParam(FileUtils.getFileName(task.name)))
                    .setContentText(task.progress + "%"
                            + (SyncTask.State.ERROR.getValue() == task.state ? "时 发生错误" : ""));
        }
        // Only download tasks at 100% or more get a tap action; the parsed param supplies the
        // downloaded file's path.
        if (task.progress >= 100 && task.className.equals(DownloadParamBean.class.getName())) {
            DownloadParamBean downloadParamBean = new DownloadParamBean();
            downloadParamBean.parse(task.param);

            Intent install = new Intent(Intent.ACTION_VIEW);
            try {
                // The authority must match a FileProvider declared by the app. getUriForFile
                // throws when the path lies outside that provider's configured roots, and the
                // catch then falls back to a plain file Uri without the read grant.
                String authority = this.getApplicationInfo().packageName + ".fileprovider";
                install.setDataAndType(FileProvider.getUriForFile(this, authority, new File(downloadParamBean.getDestPath())),
                        "application/vnd.android.package-archive");
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception e) {
                e.printStackTrace();
                install.setDataAndType(Uri.fromFile(new File(downloadParamBean.getDestPath())),
                        "application/vnd.android.package-archive");
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    install, Intent.FLAG_ACTIVITY_NEW_TASK);
            mBuilder.setContentIntent(pendingIntent);
        }
        // Building and posting again under the same id replaces the earlier notification for the
        // task.
        showNotification(task, mBuilder.build());
    }
}
