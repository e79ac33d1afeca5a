/*
 * Holds the parameters of a download, a source URL and a destination path, as two entries of the
 * inherited param map, and builds a sync task that performs the download. The task's callable
 * creates a SimpleDownloader in call() and turns its byte counts into percentages, throttled by
 * isSend, before passing them to stateChange. stop() and delete() share flags with call(): stop
 * before call() prevents the download, and delete during a run stops it and leaves removal of the
 * file to call() once the download returns.
 */
package com.valteza.comm.sync.imp.synctask.paramBean;

import com.valteza.comm.net.DownloadManager;
import com.valteza.comm.net.Downloader;
import com.valteza.comm.net.imp.SimpleDownloader;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.imp.synctask.ParamBean;
import com.valteza.comm.sync.imp.synctask.SimpleSyncTask;
import com.valteza.comm.util.FileUtils;

import java.util.HashMap;
import java.util.Map;

public class DownloadParamBean extends ParamBean {
    private static String URL = "url";
    private static String DESTPATH = "destPath";


    public DownloadParamBean() {


    }

    public DownloadParamBean(String url, String destPath) {
        param.put(URL, url);
        param.put(DESTPATH, destPath);
    }

    public void setURL(String url) {
        param.put(URL, url);
    }

    public String getURL() {
        return param.get(URL);
    }

    public void setDestPath(String destPath) {
        param.put(DESTPATH, destPath);
    }

    public String getDestPath() {
        return param.get(DESTPATH);
    }


    @Override
    public SyncTask<?> getSyncTask() {
        SyncTask<?> task = new SimpleSyncTask<Boolean>(new SimpleSyncTask.SimpleCallable<Boolean>() {

            SimpleDownloader simpleDownloader;
            // Progress is reported at most once per 204800 bytes, apart from completion, STOP and
            // PAUSE.
            private int interval = 200 * 1024;//200 k
            // Holds the last reported byte count for each url:destPath pair.
            private Map<String, Long> lastSendTime = new HashMap<String, Long>();
            boolean run = false;
            boolean isDelete = false;
            boolean isStop = false;

            /**
             * 判断该通知是否需要发送出去
             */
            private boolean isSend(DownloadManager.DownloadState downloadState, long accumplate, long max, String url, String destFilePath) {
                String key = url + ":" + destFilePath;
                // The first report for a pair always goes out and records 0; afterwards, with 0
                // recorded, 150000 bytes is held back and 210000 is sent and recorded.
                if (!lastSendTime.containsKey(key)) {
                    lastSendTime.put(key, 0l);
                    return true;
                }

                if (accumplate - lastSendTime.get(key) > interval || accumplate == max || downloadState == DownloadManager.DownloadState.STOP || downloadState == DownloadManager.DownloadState.PAUSE) {
                    lastSendTime.put(key, accumplate);
                    return true;
                } else

                {
                    return false;
                }

            }

            @Override
            public Boolean call() throws Exception {
                // isStop is never reset, so once stop() has run this callable returns FALSE
                // without downloading.
                if (isStop) {
                    return Boolean.FALSE;
                }
                run = true;
                boolean isOk = false;
                // Without both entries no download starts and call() returns false.
                if (param.containsKey(URL) && param.containsKey(DESTPATH)) {

                    simpleDownloader = new SimpleDownloader(getURL(), getDestPath());

                    isOk = simpleDownloader.download(new Downloader.StatePrinter() {

                        @Override
                        public void print(long accomplate, long total) {
                            // Reports with an unknown total or with more bytes than the total are
                            // dropped; otherwise 512000 of 1024000 bytes becomes 50 percent.
                            if (total <= 0)
                                return;
                            if (accomplate > total) {
                                return;
                            }
                            if (isSend(DownloadManager.DownloadState.DOWNLOAD, accomplate, total, getURL(), getDestPath())) {
                                stateChange(SyncTask.State.START, (int) (accomplate * 100 / total));
                            }
                        }
                    });
                    if (isOk) {
                        // The final 100 is posted explicitly because throttling may have skipped
                        // the last progress report.
                        stateChange(SyncTask.State.START, 100);
                    }
                    if (!isOk && !isStop) {
                    }
                    // the download has returned, so a later delete removes the file at once
                    run = false;

                    if(isDelete){
                        _delete();
                    }

                }
                return isOk;
            }

            @Override
            public void delete() {
                isDelete = true;
                // While the download runs, delete only stops it. call() removes the file
                // afterwards.
                if(run){
                    stop();
                }else{
                    _delete();
                }

            }

            private void _delete() {
                // The file is removed only when both entries exist, but INVALID with 0 progress is
                // posted in every case.
                if (param.containsKey(URL) && param.containsKey(DESTPATH)) {
                    FileUtils.deleteFile(getDestPath());
                }

                stateChange(SyncTask.State.INVALID, 0);
            }

            @Override
            public void stop() {
                // If stop() comes before call() creates the downloader, only the flag is set, and
                // call() checks it when it starts.
                isStop = true;
                if (simpleDownloader != null) {
                    simpleDownloader.stop();
                }

            }


        });
        return task;
    }

}
