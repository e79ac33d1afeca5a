/*
 * A bound service that runs file downloads for clients that talk to it only through Messages.
 * Clients bind, register a reply Messenger, then send download, stop or interval commands to
 * IncomingHandler, which forwards them to SimpleDownloadManager with the service itself as the
 * listener. The manager reports progress through updateState, which uses isSend to thin out the
 * updates and sends each one that passes as a Bundle to every registered client. The service stops
 * itself once an update finds no active downloads, and onDestroy then shuts the manager down.
 */
package com.valteza.comm.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;

import com.valteza.comm.net.DownloadManager.DownloadState;
import com.valteza.comm.net.DownloadManager.DownloadStateListener;
import com.valteza.comm.net.imp.SimpleDownloadManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadService extends Service implements DownloadStateListener {
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Values for Message.what: register and unregister use msg.replyTo, download and stop-download
     * expect a Bundle in obj with "url" and "destPath", and set-interval expects a Bundle with
     * "interval".
     */
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_DOWNLOAD = 3;
    public static final int MSG_STOP_DOWNLOAD = 4;
    public static final int MSG_STOP_ALL_DOWNLOAD = 5;
    public static final int MSG_SET_UPDATE_INTERVAL = 6;

    // 注册客户端列表
    ArrayList<Messenger> mClients = new ArrayList<Messenger>();

    // 接收客户端消息
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    // 下载管理器
    SimpleDownloadManager downloadManager;

    @Override
    public IBinder onBind(Intent intent) {
        logger.debug("onBind()绑定服务");
        // Returning the Messenger's binder means every client call arrives as a Message on
        // IncomingHandler.
        return mMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        logger.debug("onUnbind()解绑服务");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        logger.debug("onRebind()绑定服务");
        super.onRebind(intent);
    }

    @Override
    public void onCreate() {
        logger.debug("onCreate()创建下载服务");
        super.onCreate();
        // The handler and onDestroy both use downloadManager without a null check, so they depend
        // on it being created here.
        downloadManager = new SimpleDownloadManager(3);
    }

    @Override
    public void onDestroy() {
        // Both branches shut the manager down, but the else branch first stops any downloads still
        // running.
        if (downloadManager.getDownloadingCount() == 0) {
            downloadManager.shutdown();
            super.onDestroy();
            logger.debug("onDestroy()销毁下载服务");
        } else {
            downloadManager.stopAllDownload();
            downloadManager.shutdown();
            super.onDestroy();
        }
    }

    @SuppressLint("HandlerLeak")
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(android.os.Message msg) {
            logger.debug("handleMessage msg.what=" + msg.what);
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    // The list takes duplicates: a Messenger registered twice gets each update
                    // twice, and one unregister removes only one copy.
                    mClients.add(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mClients.remove(msg.replyTo);
                    break;
                case MSG_DOWNLOAD:
                    // A Message whose obj is missing or is not a Bundle is dropped without a
                    // reply.
                    if (null != msg.obj && msg.obj instanceof Bundle) {
                        Bundle data = (Bundle) msg.obj;
                        downloadManager.download(data.getString("url"), data.getString("destPath"), DownloadService.this);
                    }
                    break;
                case MSG_STOP_DOWNLOAD:
                    if (null != msg.obj && msg.obj instanceof Bundle) {
                        Bundle data = (Bundle) msg.obj;
                        downloadManager.stopDownload(data.getString("url"), data.getString("destPath"));
                    }
                    break;
                case MSG_STOP_ALL_DOWNLOAD:
                    downloadManager.stopAllDownload();
                    break;
                case MSG_SET_UPDATE_INTERVAL:
                    if (null != msg.obj && msg.obj instanceof Bundle) {
                        Bundle data = (Bundle) msg.obj;
                        // If the Bundle has no "interval" key, getInt returns 0, and from then on
                        // any increase in progress is sent.
                        interval = data.getInt("interval");
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    // 发送状态变化间隔 默认200KB发送一次
    private int interval = 200 * 1024;

    /**
     * Holds the progress value at the last sent update, keyed by "url:destPath", not a clock time.
     */
    private Map<String, Long> lastSendTime = new HashMap<String, Long>();

    /**
     * The first call for a key always sends and records 0. Later calls send when progress has
     * moved more than interval past the recorded value, or equals max, or the state is STOP or
     * PAUSE. With the default 204800: last 0 and progress 204800 does not send because the test is
     * strictly greater, while 204801 sends and records 204801.
     */
    private boolean isSend(DownloadState state, long progress, long max, String url, String destPath) {
        String key = url + ":" + destPath;
        if (!lastSendTime.containsKey(key)) {
            lastSendTime.put(key, 0L);
            return true;
        }

        if ((progress - lastSendTime.get(url + ":" + destPath)) > interval || progress == max
                || state == DownloadState.STOP || state == DownloadState.PAUSE) {
            lastSendTime.put(key, progress);
            return true;
        }

        return false;
    }

    @Override
    public void updateState(DownloadState state, long progress, long max, String url, String destPath) {
        if (!isSend(state, progress, max, url, destPath)) {
            return;
        }
        // A max of 0 means the size is unknown, so the percentage is left out to avoid dividing by
        // zero. For example, 512/2048 logs 25%.
        if (max != 0) {
            logger.debug("下载进度:" + progress + "/" + max + "(" + (100 * progress / max) + "%)URL:" + url);
        } else {
            logger.debug("下载进度:" + progress + "/" + max + "URL:" + url);
        }
        Bundle data = new Bundle();
        data.putString("url", url);
        data.putString("destPath", destPath);
        // "percent" holds the raw progress value, not a percentage; clients pair it with
        // "fileSize".
        data.putLong("percent", progress);
        data.putLong("fileSize", max);
        data.putInt("downloadState", state.getValue());
        // The loop runs backwards so that removing a dead client at index i does not skip the
        // entry after it.
        for (int i = mClients.size() - 1; i >= 0; i--) {
            try {
                // 向客户端发送下载状态
                mClients.get(i).send(android.os.Message.obtain(null, 0, data));
            } catch (RemoteException e) {
                // 出现异常删除失效的客户端
                mClients.remove(i);
            }
        }
        // This check runs after each update that is sent, so the stop request comes with the last
        // reported update once the manager has no active downloads.
        if (downloadManager.getDownloadingCount() == 0) {
            stopSelf();
        }
    }

}
