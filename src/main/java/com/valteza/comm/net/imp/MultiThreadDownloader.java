/*
 * Downloads one URL into a file by splitting it into byte ranges and fetching several ranges at
 * once with HTTP Range requests. Each block row holds a start offset, an inclusive end offset and
 * the count of bytes already written, so a download can resume from BlockInfo lists read back
 * through getBlockInfos. download learns the length, sizes the file, then keeps up to threadCount
 * Download tasks running, waking each second or on stop to report progress, refill tasks and check
 * completion. Tasks write straight into the file at their offsets and update their own row;
 * failures raise failCount, which ends the run at its limit.
 */
package com.valteza.comm.net.imp;

import com.valteza.comm.net.Downloader;
import com.valteza.comm.util.IO;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiThreadDownloader implements Downloader {
    /**
     * Failed task count at which the control loop clears run.
     */
    private static int MAX_FAIL_COUNT=25;
    private Logger logger = LoggerFactory.getLogger(getClass());
    private String url = "";
    private String destPath = "";
    /**
     * -1 until the length header is read, and stays -1 when the header is absent or the request
     * fails.
     */
    private long fileSize = -1;
    /**
     * Cleared by stop, by too many failures or by interruption; tasks check it between reads, and
     * once it is false download returns false at once.
     */
    private volatile boolean run = true;
    private AtomicInteger failCount = new AtomicInteger();
    private List<BlockInfo> blockInfos = new ArrayList<>();

    /**
     * Column indexes into each block row: start offset, inclusive end offset, bytes written so
     * far.
     */
    static final int startPos = 0;
    static final int endPos = 1;
    static final int percent = 2;


    int threadCount;
    /**
     * One row per block; the array is also the monitor for the control loop and stop.
     */
    long block[][];


    public MultiThreadDownloader(String url, String destPath, int threadCount, List<BlockInfo> blockInfos) {
        this.url = url;
        this.destPath = destPath;
        this.threadCount = threadCount;
        this.blockInfos = blockInfos;
        // A null list leaves no blocks, so download returns false without any request.
        if (blockInfos == null) {
            block = new long[0][3];
        } else {
            block = new long[blockInfos.size()][3];
            for (int i = 0; i < block.length; i++) {
                BlockInfo blockInfo = blockInfos.get(i);
                block[i][startPos] = blockInfo.startPos;
                block[i][endPos] = blockInfo.endPos;
                block[i][percent] = blockInfo.percent;
            }
        }
    }

    /**
     * Copies the progress in block back into the BlockInfo objects given to the constructor and
     * returns that list, so a caller can keep it and resume later with a new downloader.
     */
    public List<BlockInfo> getBlockInfos() {
        for (int i = 0; i < block.length; i++) {
            BlockInfo blockInfo = blockInfos.get(i);
            blockInfo.startPos = block[i][startPos];
            blockInfo.endPos = block[i][endPos];
            blockInfo.percent = block[i][percent];
        }
        return blockInfos;
    }

    public boolean download() {
        return download(new StatePrinter() {
            @Override
            public void print(long percent, long fileSize) {
            }
        });
    }

    public boolean download(StatePrinter printer) {
        if (!run) {
            return false;
        }
        if (block.length == 0) {
            return false;
        } else {
            try {
                URL url = new URL(urlEncoder(this.url));
                // This connection only reads headers; getHeaderField makes the request.
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                // fileSize is -1 when the length is unknown. It also stays -1 if the first
                // connection fails, and either case ends the download. The header is read as a
                // long, so files of 2 GiB and more have their size.
                String length = conn.getHeaderField("Content-Length");
                fileSize = length == null ? -1 : Long.parseLong(length);
                conn.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (fileSize == -1) {
                return false;
            } else {
                // absolute, so a bare file name has its folder too
                File saveFile = new File(destPath).getAbsoluteFile();
                // Missing parent folders are created; a parent that exists but is not a folder
                // ends the download.
                if (!saveFile.exists()) {
                    if (!(saveFile.getParentFile().exists())) {
                        saveFile.getParentFile().mkdirs();
                    } else {
                        if (!saveFile.getParentFile().isDirectory()) {
                            return false;
                        }
                    }
                }
                try {
                    RandomAccessFile tempAccessFile = new RandomAccessFile(saveFile, "rwd");
                    // Gives the file its full length up front so each task can seek to its own
                    // range; a longer existing file is cut to fileSize.
                    tempAccessFile.setLength(fileSize);
                    tempAccessFile.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                logger.debug("准备开始下载," + String.format("url=%s,destPath=%s", url,destPath));
                // Last block row looked at; the start loop and the refill step both move it
                // forward, skipping rows already complete.
                int index = -1;
                List<Future> futures = new ArrayList<>();
                // threadCount must be positive, as newFixedThreadPool rejects zero or less.
                ExecutorService executorService = Executors.newFixedThreadPool(threadCount);

                //下载进程启动
                synchronized (block) {
                    // Submits up to threadCount tasks, one per unfinished block; e.g. with
                    // threadCount 3 and blocks 0 and 1 complete, blocks 2, 3 and 4 get tasks. Once
                    // index passes the last row the remaining turns submit nothing.
                    for (int i = 0; i < threadCount; ) {
                        while (true) {
                            index++;
                            if (index >= block.length) {
                                break;
                            } else {
                                //当前块任务已经完成
                                if (block[index][percent] >= block[index][endPos] - block[index][startPos] + 1) {
                                    continue;
                                } else {
                                    futures.add(executorService.submit(new Download(index)));
                                    break;
                                }
                            }
                        }
                        i++;
                    }
                }

                // Each pass holds the block monitor, then waits up to one second, releasing it.
                while (true) {
                    synchronized (block) {
                        //进度打印
                        printer.print(this.getPercent(), this.getFileSize());

                        //移除已完成的任务
                        for (int i = futures.size() - 1; i >= 0; i--) {
                            if (futures.get(i).isDone()) {
                                futures.remove(i);
                            }
                        }

                        //补充任务
                        if (run && futures.size() < threadCount && index < block.length - 1) {
                            while (true) {
                                index++;
                                if (index >= block.length) {
                                    break;
                                } else {
                                    //当前块任务已经完成
                                    if (block[index][percent] >= block[index][endPos] - block[index][startPos] + 1) {
                                        continue;
                                    } else {
                                        futures.add(executorService.submit(new Download(index)));
                                        break;
                                    }
                                }
                            }
                        }

                        //本次下载任务结束
                        if (futures.size() == 0 && index >= block.length - 1) {
                            //文件下载完毕,返回成功状态
                            if (this.getPercent() == this.getFileSize()) {
                                logger.debug("结束下载," + String.format("url=%s,destPath=%s", url,destPath));
                                break;
                            } else {
                                // Scans again from the first row on the next pass, so blocks whose
                                // task failed or stopped short get new tasks.
                                index = -1;
                            }
                        }

                        //需要继续等待其他下载,没有执行stop()
                        if (run) {
                            //下载失败次数过多,停止下载
                            if (this.failCount.get() >= MAX_FAIL_COUNT) {
                                // The next pass then adds no task and leaves the loop.
                                this.run = false;
                            }

                            try {
                                // stop takes the monitor and notifies while this waits, so a stop
                                // is seen at once instead of after the full second.
                                block.wait(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                logger.debug("block.wait 中抛出异常");
                                // the caller cancels: the download stops and the flag is kept
                                Thread.currentThread().interrupt();
                                this.run = false;
                            }
                        } else {
                            break;
                        }
                    }
                }

                // shutdown lets running tasks finish; after a stop they leave their read loop once
                // they see run cleared.
                executorService.shutdown();
                // Success means bytes written across all blocks equal fileSize, so a stop that
                // comes after the last byte still returns true.
                if (this.getPercent() == this.getFileSize()) {
                    logger.debug("下载ok," + String.format("url=%s,destPath=%s", url,destPath));
                    return true;
                } else {
                    logger.debug("下载停止," + String.format("url=%s,destPath=%s", url,destPath));
                    return false;
                }
            }
        }
    }

    @Override
    public long getFileSize() {
        return fileSize;
    }

    @Override
    public long getPercent() {
        // Sums the written-byte column over all blocks, giving a byte count comparable with
        // fileSize rather than a percentage.
        long perc = 0;
        for (int i = 0; i < block.length; i++) {
            perc += block[i][percent];
        }

        return perc;
    }


    @Override
    public void stop() {
        // Clearing run first lets tasks stop at their next check; notify then wakes the control
        // loop so it sees run false and exits.
        run = false;
        synchronized (block) {
            //如果处于主动等待下载完成的状态,那么唤醒
            block.notify();
        }
        logger.debug("stop()");
    }

    /**
     * Fetches the remaining bytes of one block into its range of the file and records progress in
     * that block's row.
     */
    class Download implements Runnable {
        int index;
        Logger logger=LoggerFactory.getLogger(Download.class);

        Download(int index) {
            this.index = index;
        }

        @Override
        public String toString() {
            return String.format("Download[index=%s,startPos=%s,endPos=%s,percent=%s]", index, block[index][startPos], block[index][endPos], block[index][percent]);
        }

        @Override
        public void run() {
            RandomAccessFile file = null;
            HttpURLConnection conn = null;
            InputStream in = null;
            // 128 KiB read buffer.
            byte[] b = new byte[1024 * 128];
            try {
                file = new RandomAccessFile(destPath, "rwd");
                URL url = new URL(urlEncoder(MultiThreadDownloader.this.url));
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                // Asks only for bytes not yet written, e.g. start 0, end 10485759 and 4096 written
                // gives bytes=4096-10485759.
                conn.setRequestProperty("Range", "bytes=" + (block[index][startPos] + block[index][percent]) + "-" + block[index][endPos]);
                int code = conn.getResponseCode();
                // 206 answers the Range. 200 is the whole file from its first byte, which only a
                // block starting there can take, from its start. Other codes count toward failCount.
                if (code == 206 || code == 200 && block[index][startPos] == 0) {
                    if (code == 200) {
                        block[index][percent] = 0;
                    }
                    if (run) {
                        logger.debug("开始下载,"+this);
                    }
                    // Writing resumes at start plus bytes written, the offset the Range asked for,
                    // or the block start after a 200.
                    file.seek(block[index][startPos] + block[index][percent]);
                    in = new BufferedInputStream(conn.getInputStream());
                    int len;
                    // Block size; the loop ends at end of stream, once max bytes are written, or
                    // when run is cleared.
                    long max=block[index][endPos] - block[index][startPos] + 1;
                    while (run) {
                        if ((len = in.read(b)) == -1) {
                            logger.debug("下载ok,"+this);
                            break;
                        }
                        if (run) {
                            // nothing is written past the block's end
                            len = (int) Math.min(len, max - block[index][percent]);
                            file.write(b, 0, len);
                            block[index][percent] += len;
                            if (block[index][percent]>= max) {
                                logger.debug("下载ok,"+this);
                                break;
                            }
                        }
                    }
                    if(!run){
                        logger.debug("停止下载,"+this);
                    }
                } else {
                    // The block stays unfinished and gets a new task on a later pass of the
                    // control loop.
                    failCount.incrementAndGet();
                    logger.debug("ResponseCode不在200~206之间,ResponseCode为"+code+",无法下载");
                    conn.disconnect();
                }

            } catch (MalformedURLException e) {
                failCount.incrementAndGet();
                logger.debug("下载失败,url错误,"+this);
                e.printStackTrace();
            } catch (IOException e) {
                // I/O errors, including connect or read timeouts of three seconds, also count;
                // written progress stays in the row, so a retry resumes from there.
                failCount.incrementAndGet();
                logger.debug("下载失败,io异常,"+this);
                e.printStackTrace();
            } finally {
                // Releases the file, stream and connection on every exit path, whether the task
                // finished, stopped or failed.
                IO.close(file);
                IO.close(in);
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }

    /**
     * Saved form of one block row: start, inclusive end and bytes written, copied into and out of
     * the block array.
     */
    public static class BlockInfo {
        public long startPos;
        public long endPos;
        public long percent;

        @Override
        public String toString() {
            return String.format("startPos=%s,endPos=%s,percent=%s", startPos, endPos, percent);
        }

        /**
         * Reads the length the same way download does; -1 when Content-Length is absent, and I/O
         * errors reach the caller.
         */
        public static long getFileSize(String urlString) throws IOException {
            URL url = new URL(urlEncoder(urlString));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            String length = conn.getHeaderField("Content-Length");
            long fileSize = length == null ? -1 : Long.parseLong(length);
            conn.disconnect();
            return fileSize;

        }

        /**
         * Splits a length into 10 MiB blocks, cutting the last one at the file's end; e.g. 25 MiB
         * gives three blocks, the third covering 20971520 to 26214399. A size of zero or less
         * gives an empty list.
         */
        public static List<BlockInfo> generate(long fileSize) {
            long blocksize = 10 * 1024 * 1024;
            long blockCount = fileSize / blocksize;
            if (fileSize % blocksize > 0) {
                blockCount++;
            }
            List<BlockInfo> blocks = new ArrayList<>();
            for (int i = 0; i < blockCount; i++) {
                MultiThreadDownloader.BlockInfo blockInfo = new MultiThreadDownloader.BlockInfo();
                blockInfo.startPos = i * blocksize;
                blockInfo.endPos = i * blocksize + blocksize - 1;
                blockInfo.percent = 0;
                if (i == blockCount - 1) {
                    blockInfo.endPos = fileSize - 1;
                }
                blocks.add(blockInfo);
            }
            return blocks;
        }
    }

    //转换成标准URL格式的URL字符串
    private static String urlEncoder(String URLStr) {
        // Null or empty input gives an empty string; if parsing fails the input is returned
        // unchanged.
        if (URLStr == null || "".equals(URLStr)) return "";
        String temp = URLStr;
        try {
            URL url1 = new URL(URLStr);
            // The multi-argument URI constructor quotes illegal characters, so a space becomes
            // %20, and toASCIIString escapes non-ASCII ones; the fragment is dropped.
            URI uri = new URI(url1.getProtocol(), url1.getAuthority(), url1.getPath(), url1.getQuery(), null);
            temp = uri.toASCIIString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return temp;
    }
}
