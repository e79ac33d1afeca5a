/*
 * Throttles the progress updates that come in through updateState, with each download keyed by URL
 * plus destination path. Each update that passes is packed into a Bundle and posted to MyHandler,
 * which writes it to DownloadDB and broadcasts BROADCAST_DOWNLOADED_ACTION when the download stops
 * complete. The same update refreshes a custom notification for that download. The maps
 * lastSendTime, remoteViewsMap, notificationMap and notifyId share the "url:destPath" key and keep
 * their entries for as long as the service lives.
 */
package com.valteza.comm.test.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

import com.j256.ormlite.dao.Dao;
import com.valteza.comm.R;
import com.valteza.comm.net.DownloadManager;
import com.valteza.comm.service.DownloadService;
import com.valteza.comm.test.DownloadActivity;
import com.valteza.comm.test.db.bean.Download;
import com.valteza.comm.test.db.help.DownloadDB;
import com.valteza.comm.util.FileUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValtezaDownloadService extends DownloadService {

    public static final String BROADCAST_DOWNLOADED_ACTION =
            "com.valteza.comm.test.service.ValtezaDownloadService.downloaded.action";

    /**
     * Created during field initialization, so it is bound to the looper of the thread that
     * constructs the service, and database writes run there after updateState has returned.
     */
    private Handler handler = new MyHandler(this);
    static class MyHandler extends Handler {
        Context context;
        private DownloadDB downloadDB;
        public MyHandler(Context context){
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = (Bundle) msg.obj;

            Download saveDownload = new Download();
            saveDownload.url = bundle.getString("url");
            saveDownload.destPath = bundle.getString("destPath");
            // Progress is computed only when the size is positive. With percent 512 and fileSize
            // 2048, the stored progress is 512*100/2048 = 25. Otherwise fileSize and progress are
            // not assigned on the new Download.
            if(bundle.getLong("fileSize") > 0){
                saveDownload.fileSize = bundle.getLong("fileSize");
                saveDownload.progress = (int) ((bundle.getLong("percent") * 100) / bundle.getLong("fileSize"));
            }
            saveDownload.state = bundle.getInt("downloadState");

            downloadDB = new DownloadDB(context);
            downloadDB.updateForDB(saveDownload);
            downloadDB.close();
            downloadDB = null;

            // Broadcasts only when the state is STOP and the reported amount equals a positive
            // fileSize. A STOP partway through is still written to the database but not broadcast.
            if(saveDownload.state == DownloadManager.DownloadState.STOP.getValue() &&
                    bundle.getLong("fileSize")==bundle.getLong("percent") && bundle.getLong("fileSize") > 0){
                Intent intent = new Intent(BROADCAST_DOWNLOADED_ACTION);
                intent.putExtra("url", bundle.getString("url"));
                intent.putExtra("destPath", bundle.getString("destPath"));
                context.sendBroadcast(intent);
            }
        }
    }

    private int interval = 204800;
    /**
     * Holds the last reported percent value per key, not a time; isSend compares new values
     * against it.
     */
    private Map<String ,Long> lastSendTime = new HashMap<String, Long>();
    @Override
    public void onCreate() {
        super.onCreate();
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void updateState(DownloadManager.DownloadState downloadState, long percent, long fileSize, String url,
                            String destPath) {
        // The parent is always informed; only the database write, broadcast and notification below
        // are throttled.
        super.updateState(downloadState, percent, fileSize, url, destPath);
        if(isSend(downloadState, percent, fileSize, url, destPath)){
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            bundle.putString("destPath", destPath);
            bundle.putLong("percent", percent);
            bundle.putLong("fileSize", fileSize);
            bundle.putInt("downloadState", downloadState.getValue());
            // The message is queued, so the database update runs later, while the notification
            // below is shown immediately on this thread.
            handler.sendMessage(Message.obtain(null, 0, bundle));

            showNotification(downloadState, percent, fileSize, url, destPath);
        }
    }

    private boolean isSend(DownloadManager.DownloadState downloadState, long percent, long fileSize,
                           String url, String destPath){
        String key = url+":"+destPath;
        // The first update for a key is always reported, and 0 is recorded as its baseline.
        if(!lastSendTime.containsKey(key)){
            lastSendTime.put(key, 0L);
            return true;
        }

        // A later update passes when percent has grown by more than interval since the recorded
        // value, equals fileSize, or arrives with STOP or PAUSE. With baseline 0, percent 204800
        // is held back, while 204801 is reported and becomes the new baseline.
        if(percent - lastSendTime.get(url+":"+destPath) > interval ||
                percent == fileSize ||
                downloadState == DownloadManager.DownloadState.STOP ||
                downloadState == DownloadManager.DownloadState.PAUSE){
            lastSendTime.put(key, percent);
            return true;
        }
        return false;
    }

    NotificationManager mNM;

    Map<String , RemoteViews> remoteViewsMap = new HashMap<String, RemoteViews>();
    Map<String , Notification> notificationMap = new HashMap<String, Notification>();
    Map<String , Integer> notifyId = new HashMap<String, Integer>();

    @SuppressLint("NewApi")
    private void showNotification(DownloadManager.DownloadState downloadState, long percent, long fileSize,
                                  String url, String destPath) {
        String key = getKey(url, destPath);
        RemoteViews remoteViews = remoteViewsMap.get(key);
        // The first update for a key builds and caches the views and the Notification. Later
        // updates change the cached RemoteViews and re-post the cached Notification under the same
        // id, so the shown notification is replaced in place.
        if(remoteViews == null){
            remoteViews = new RemoteViews(getPackageName(), R.layout.custom_notification);
            remoteViews.setTextViewText(R.id.textView1, FileUtils.removeParam(FileUtils.getFileName(url)));
            int progress = 0;
            if(fileSize != 0){
                progress = (int) ((percent * 100) / fileSize);
            }

            remoteViews.setProgressBar(R.id.progressBar1, 100, progress, false);

            CharSequence contentTitle = "URL";

            Intent notificationIntent = new Intent(this, DownloadActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            Notification.Builder builder = new Notification.Builder(this)
                    .setContentTitle(contentTitle)
                    .setContent(remoteViews)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, 0));


            Notification notification = builder.build();
            mNM.notify(getNotifyId(url, destPath), notification);
            remoteViewsMap.put(key, remoteViews);
            notificationMap.put(key, notification);
        }else{
            remoteViews.setTextViewText(R.id.textView1, FileUtils.removeParam(FileUtils.getFileName(url)));

            int progress = 0;
            if(fileSize != 0){
                progress = (int) ((percent * 100) / fileSize);
            }

            remoteViews.setProgressBar(R.id.progressBar1, 100, progress, false);
            mNM.notify(getNotifyId(url, destPath), notificationMap.get(key));
        }
    }

    /**
     * Memoizes the lookup, so a key's id is fixed after the first call; a -1 result is cached as
     * well.
     */
    private int getNotifyId(String url, String destPath){
        String key = getKey(url, destPath);
        if(!notifyId.containsKey(key)){
            notifyId.put(key, _getNotifyId(url, destPath));
        }
        return notifyId.get(key);
    }

    /**
     * Uses the _id of the first Download row whose url and destPath match. Returns -1 when no row
     * matches or the query throws SQLException, and closes the database in every case.
     */
    private int _getNotifyId(String url, String destPath){
        DownloadDB downloadDB = new DownloadDB(this);
        try {
            Dao<Download, String> downloadDao = downloadDB.getDao(Download.class);
            Download download = new Download();
            download.url = url;
            download.destPath = destPath;
            List<Download> list = downloadDao.queryForMatching(download);
            if(list.size() > 0){
                return list.get(0)._id;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }finally {
            downloadDB.close();
        }

        return -1;
    }

    private String getKey(String url, String destPath){
        return url+":"+destPath;
    }
}
