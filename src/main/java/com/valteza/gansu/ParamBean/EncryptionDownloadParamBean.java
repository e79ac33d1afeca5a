/*
 * Describes one resumable file download as string entries in the inherited param map (URL,
 * destination path, file size, progress) and turns it into a sync task. The task downloads with
 * three threads into destPath plus ".temp". It keeps block progress as JSON in destPath plus
 * ".config", so a later run can resume. When the transfer completes, the temp file is encrypted or
 * renamed into destPath, depending on the destination's suffix. Progress goes out through
 * stateChange, and the callable's stop and delete cancel the download or remove all three files.
 */
package com.valteza.gansu.ParamBean;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.valteza.comm.net.Downloader;
import com.valteza.comm.net.imp.MultiThreadDownloader;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.imp.synctask.ParamBean;
import com.valteza.comm.sync.imp.synctask.SimpleSyncTask;
import com.valteza.comm.util.EncryptionTool;
import com.valteza.comm.util.EncryptionTool2;
import com.valteza.comm.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.util.List;

public class EncryptionDownloadParamBean extends ParamBean {

    /**
     * Keys into the param map; numeric values are stored as decimal strings.
     */
    private
    static String URL = "url";
    private
    static String DESTPATH = "destPath";
    private
    static String FILESIZE = "fileSize";
    private
    static String PERCENT = "percent";

    public final static String TAG = "EDParamBean";

    public EncryptionDownloadParamBean() {

    }

    public EncryptionDownloadParamBean(String url, String destPath) {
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

    public void setFileSize(long fileSize) {
        param.put(FILESIZE, String.valueOf(fileSize));
    }

    public String getFileSize() {
        return param.get(FILESIZE);
    }

    public void setPercent(long percent) {
        param.put(PERCENT, String.valueOf(percent));
    }

    public String getPercent() {
        return param.get(PERCENT);
    }

    @Override
    public SyncTask<?> getSyncTask() {
        return new SimpleSyncTask<>(new MySimpleCallable());
    }

    /**
     * run is set while call downloads. A delete before or after that removes files at once; a
     * delete meanwhile stops the download, and call deletes the files when it ends.
     */
    class MySimpleCallable extends SimpleSyncTask.SimpleCallable<Boolean> {
        /**
         * Assigned in call, so stop can reach the downloader that is running.
         */
        MultiThreadDownloader downloader;
        private String configSuffix = ".config";
        private String suffix = ".temp";
        Gson gson = new Gson();
        boolean run = false;
        boolean isDelete = false;
        boolean isStop = false;

        /**
         * Replaces the config file with the JSON form of the given block list. The old file is
         * deleted first and an IOException is only printed, so after a failed write the next read
         * finds no file or an unparseable one and falls back to fresh blocks.
         */
        public void save(List<MultiThreadDownloader.BlockInfo> infos, String configPath) {
            Writer out = null;
            try {
                File config = new File(configPath);
                FileUtils.deleteFile(config.getPath());
                FileUtils.createFile(config.getPath(), true);
                out = new FileWriter(config);
                gson.toJson(infos, out);
                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the saved block list when the config file exists and parses. On a missing file
         * or any read or JSON error, it generates fresh blocks from the remote size of the URL.
         * Only the final close can throw.
         */
        public List<MultiThreadDownloader.BlockInfo> read(String configPath) throws IOException {
            List<MultiThreadDownloader.BlockInfo> infos = null;
            Reader in = null;
            try {
                File config = new File(configPath);
                if (config.isFile()) {
                    in = new InputStreamReader(new FileInputStream(configPath));
                    infos = gson.fromJson(in, new TypeToken<List<MultiThreadDownloader.BlockInfo>>() {
                    }.getType());
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JsonIOException e) {
                e.printStackTrace();
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } finally {
                if (in != null) in.close();
            }

            if (infos == null) {
                infos = MultiThreadDownloader.BlockInfo.generate(
                        MultiThreadDownloader.BlockInfo.getFileSize(getURL()));
            }
            return infos;
        }

        @Override
        public Boolean call() throws Exception {
            // A stop that arrived before the task ran ends it at once, without marking it as
            // running.
            if (isStop) return false;
            run = true;
            boolean isOk = false;
            // Without both URL and destination, nothing is done and false is returned.
            if (param.containsKey(URL) && param.containsKey(DESTPATH)) {
                String configPath = getDestPath() + configSuffix;
                String savePath = getDestPath() + suffix;
                File config = new File(configPath);
                File save = new File(savePath);
                // Resuming needs both files. If either the config or the temp file is missing,
                // both are removed and the download restarts from the beginning.
                if (!config.isFile() || !save.isFile()) {
                    FileUtils.deleteFile(configPath);
                    FileUtils.deleteFile(savePath);
                }

                //目标文件已存在且没有临时文件，直接返回
                if (!FileUtils.checkFileExists(savePath) && FileUtils.checkFileExists(getDestPath())) {
                    isOk = true;
                    stateChange(SyncTask.State.STOP, 100);
                } else {
                    try {
                        // read supplies the block list, so an interrupted download continues from
                        // its saved blocks.
                        downloader = new MultiThreadDownloader(getURL(), savePath, 3, read(configPath));
                        isOk = downloader.download(new Downloader.StatePrinter() {
                            @Override
                            public void print(long percent, long fileSize) {
                                Log.d(TAG, String.format("percent=%s fileSize=%s", percent, fileSize));
                                if (fileSize > 0) {
                                    setFileSize(fileSize);
                                    setPercent(percent);
                                    // percent is compared with fileSize below as the downloaded
                                    // amount, so this scales it to 0–99, keeping 100 for after the
                                    // final file is in place. For example, 512 of 1024 gives 49.
                                    int p = (int) (99L * percent / fileSize);
                                    stateChange(SyncTask.State.START, p, EncryptionDownloadParamBean.this.toString());
                                    // Progress is saved whenever p is a multiple of 10, on every
                                    // callback while it stays there. At most the work since the
                                    // last such point is repeated after an interruption.
                                    if ((p % 10) == 0) {
                                        save(downloader.getBlockInfos(), configPath);
                                    }
                                }
                            }
                        });
                        // Saved once more after download returns, so a stopped or failed download
                        // can resume from this point.
                        save(downloader.getBlockInfos(), configPath);
                        // Only a download that returned true, was not stopped and reached its full
                        // positive size is finalized. Otherwise the temp and config files stay for
                        // resuming.
                        if (isOk && !isStop && downloader != null &&
                                downloader.getPercent() >= downloader.getFileSize()
                                && downloader.getFileSize() > 0) {
                            // Removes any older destination file before the new one is written.
                            FileUtils.deleteFile(getDestPath());
                            // ".valteza3" uses EncryptionTool2, ".valteza" uses EncryptionTool, and
                            // any other name is a plain rename of the temp file.
                            if (getDestPath().endsWith(".valteza3")) {
                                int[] part = new int[100];
                                part[99] = 1;
                                part[0] = 1;
                                isOk = new EncryptionTool2().encrypt(new File(savePath),
                                        new File(getDestPath()), "valteza", part);
                            } else {
                                isOk = getDestPath().endsWith(".valteza") ?
                                        new EncryptionTool().encrypt(savePath, getDestPath(), "valteza")
                                        : new File(savePath).renameTo(new File(getDestPath()));
                            }
                            // The temp file is removed only after the destination was written, so
                            // a failed encrypt or rename keeps the downloaded data.
                            if (isOk) {
                                FileUtils.deleteFile(savePath);
                                stateChange(SyncTask.State.START, 100);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (!isOk && !isStop) {
                    }
                }

                // the download has returned, so a later delete removes the files at once
                run = false;
                // A delete that came while downloading only stopped the download; the files are
                // removed here now that it has returned.
                if (isDelete) {
                    _delete();
                }
            }
            return isOk;
        }

        @Override
        public void delete() {
            // Set before checking run, so call sees it and removes the files after a running
            // download stops.
            isDelete = true;
            if (run) {
                stop();
            } else {
                _delete();
            }
        }

        /**
         * Removes the config, temp and destination files when both keys are set, and reports
         * INVALID with 0 in every case.
         */
        private void _delete() {
            // 删除文件和配置文件
            if (param.containsKey(URL) && param.containsKey(DESTPATH)) {
                FileUtils.deleteFile(getDestPath() + configSuffix);
                FileUtils.deleteFile(getDestPath() + suffix);
                FileUtils.deleteFile(getDestPath());
            }
            stateChange(SyncTask.State.INVALID, 0);
        }

        @Override
        public void stop() {
            // call also checks isStop, so a stopped download is never finalized. The downloader
            // exists only once call has created it.
            isStop = true;
            if (downloader != null)
                downloader.stop();
        }

    }
}
