/*
 * Tests ResourceDownloadParamBean through the helper that the Host rule wires up. A 3 MiB download
 * is held at half and stopped. It is resumed from the offset saved in the first BlockInfo of the
 * .config file and ends encrypted, with exactly one download record on the server. Deleting the
 * task then removes the file, the .config and the .temp. The other tests check
 * EncryptionDownloadParamBean's choice by suffix, MultiThreadDownloader when the server ignores
 * Range, and BlockInfo.getFileSize on a 2 GiB file.
 */
package com.valteza.gansu.ParamBean;

import com.google.gson.Gson;
import com.valteza.comm.net.imp.MultiThreadDownloader;
import com.valteza.comm.net.imp.MultiThreadDownloader.BlockInfo;
import com.valteza.comm.sync.SyncTask.State;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.comm.util.EncryptionTool;
import com.valteza.comm.util.EncryptionTool2;
import com.valteza.gansu.Host;
import com.valteza.gansu.R;
import com.valteza.gansu.StandIn;
import com.valteza.gansu.utils.ValtezaConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResourceDownloadParamBeanTest {
    @Rule
    public Host host = new Host();

    @Test
    public void stoppedDownloadResumesAndEndsEncryptedAndRecordedOnce() throws Exception {
        int size = 3 * 1024 * 1024;
        byte[] served = new byte[size];
        new Random(3).nextBytes(served);
        String url = host.serve("lesson.mp4", served);
        // The server holds at 1.5 MiB, so the stop comes well before the end.
        host.server.holdAt = size / 2;
        // Logs a user in with the server before the task runs.
        StandIn.logIn("zhangsan", "123456");
        SyncTaskHelper helper = Host.syncTaskHelper();
        String dest = ValtezaConfig.getInstance().getCoursewareDownloadPath() + "lesson.mp4.valteza";
        SyncTaskInfo info = new SyncTaskInfo();
        info.id = "res_9";
        info.name = "lesson.mp4";
        info.setParamBean(new ResourceDownloadParamBean(3, 201, 9, 5, url, dest, 1001));

        helper.startTask(info);
        // Waits for START at progress 40 or more, then stops the task using that record.
        helper.stopTask(Host.waitForRecord(helper, "res_9", State.START, 40));
        Host.waitForRecord(helper, "res_9", State.STOP, 0);
        // .config holds a JSON array of BlockInfo; the first block's percent is the byte count
        // saved, above 0 and at most the held half.
        long saved = new Gson().fromJson(new String(Files.readAllBytes(new File(dest + ".config").toPath()), "UTF-8"),
                BlockInfo[].class)[0].percent;
        assertTrue(saved > 0 && saved <= size / 2);

        host.server.holdAt = -1;
        helper.startTask(Host.record(helper, "res_9"));
        Host.waitForRecord(helper, "res_9", State.STOP, 100);
        // The resume asked for "bytes=saved-(size-1)"; with saved at 1572864, that is
        // "bytes=1572864-3145727", so the download continued rather than restarting.
        assertTrue(host.server.fileRanges.toString(), host.server.fileRanges.contains("bytes=" + saved + "-" + (size - 1)));
        assertFalse(new File(dest + ".temp").exists());
        File plain = host.files.newFile();
        // The .temp is gone, and decrypting the destination with EncryptionTool gives back the
        // served bytes.
        assertTrue(new EncryptionTool().decrypt(dest, plain.getPath(), "valteza"));
        assertArrayEquals(served, Files.readAllBytes(plain.toPath()));
        // One record with the resource's cwareId and Mid, despite the stop and the resume.
        assertEquals(1, host.server.downRecords.size());
        assertEquals("9", host.server.downRecords.get(0).get("cwareId"));
        assertEquals("5", host.server.downRecords.get(0).get("Mid"));

        helper.deleteTask(Host.record(helper, "res_9"));
        Host.waitForRecord(helper, "res_9", null, 0);
        // Deletion removes all three files: the destination, its .config and its .temp.
        assertFalse(new File(dest).exists() || new File(dest + ".config").exists() || new File(dest + ".temp").exists());
    }

    @Test
    public void suffixChoosesTheEncryption() throws Exception {
        byte[] served = new byte[200 * 1024];
        new Random(4).nextBytes(served);
        String url = host.serve("a.mp4", served);
        File dir = host.files.newFolder();
        File plain = new File(dir, "a.mp4");
        File valteza3 = new File(dir, "a.valteza3");
        File decrypted = new File(dir, "b.mp4");
        // A .mp4 destination is stored plain, as the comparison below shows.
        assertTrue((Boolean) new EncryptionDownloadParamBean(url, plain.getPath()).getSyncTask().call());
        assertTrue((Boolean) new EncryptionDownloadParamBean(url, valteza3.getPath()).getSyncTask().call());
        assertArrayEquals(served, Files.readAllBytes(plain.toPath()));
        int[] parts = new int[100];
        parts[0] = 1;
        parts[99] = 1;
        // A .valteza3 destination is stored in EncryptionTool2's form and decrypts back to the
        // served bytes.
        assertTrue(new EncryptionTool2().decrypt(valteza3, decrypted, "valteza", parts));
        assertArrayEquals(served, Files.readAllBytes(decrypted.toPath()));
    }

    @Test
    public void aResumedBlockTheServerSendsWholeIsWrittenFromItsStartToABareName() throws Exception {
        // the server answers this address whole, whatever Range asks
        String url = RuntimeEnvironment.getApplication().getString(R.string.host) + "logout";
        // Blocks are built from the response's reported size.
        List<BlockInfo> blocks = BlockInfo.generate(BlockInfo.getFileSize(url));
        // Marks 5 bytes of the first block done, so the resume asks from offset 5; the server
        // sends the whole response anyway, and the file must hold it unshifted.
        blocks.get(0).percent = 5;
        // A name with no folder, resolved in the working directory; nanoTime keeps the name unused
        // between runs.
        File bare = new File("resumed" + System.nanoTime()); // in the working folder
        MultiThreadDownloader downloader = new MultiThreadDownloader(url, bare.getPath(), 3, blocks);
        try {
            // Runs on another thread with a 10-second limit, so a hang fails the test instead of
            // blocking it.
            assertTrue(Executors.newSingleThreadExecutor().submit(() -> downloader.download()).get(10, TimeUnit.SECONDS));
            assertEquals("{\"resultCode\":-1}", new String(Files.readAllBytes(bare.toPath()), "UTF-8"));
        } finally {
            // Stops the downloader and removes the file even when an assertion fails.
            downloader.stop();
            bare.delete();
        }
    }

    @Test
    public void sizeOfAFileOf2GiBIsKnown() throws Exception {
        RandomAccessFile big = new RandomAccessFile(host.files.newFile("big"), "rw");
        // 1 << 31 is 2147483648, one past Integer.MAX_VALUE, so the size survives only if it is
        // carried as a long.
        big.setLength(1L << 31);
        big.close();
        assertEquals(1L << 31, BlockInfo.getFileSize(RuntimeEnvironment.getApplication().getString(R.string.host) + "files/big"));
    }
}
