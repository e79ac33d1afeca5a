/*
 * Exercises the SyncTaskHelper that NetListenService returns under "synctask_service", against the
 * local server and the bound SyncTaskService that the Host rule prepares. The first test starts a
 * download before the helper's bind has finished, holds the server partway, stops the task and
 * checks the partial file and the STOP record. It then deletes the task and, once the owning
 * service is destroyed, checks that its connection was unbound and no content observer is left on
 * SyncTaskInfo.CONTENT_URI. The second test renames a finished task's record and deletes the task
 * through the object it was started with. The third runs a DownloadParamBean task directly over a
 * longer file already at the destination.
 */
package com.valteza.comm.test.activity.i.imp;

import android.app.Application;
import android.database.DataSetObserver;
import android.os.Looper;

import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.SyncTask.State;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.sync.imp.synctask.paramBean.DownloadParamBean;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.gansu.Host;
import com.valteza.gansu.R;
import com.valteza.gansu.service.NetListenService;
import com.valteza.gansu.utils.ValtezaConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncTaskHelperImpTest {
    @Rule
    public Host host = new Host();

    @Test
    public void tasksStartStopAndDeleteInTheServiceAndKeepTheirRecords() throws Exception {
        String url = host.serve("a.mp4", new byte[1024 * 1024]);
        // The server holds the transfer after 300 KiB of the 1 MiB file, so the task is still
        // running when it is stopped; setting -1 further down lets it go on.
        host.server.holdAt = 300 * 1024;
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<NetListenService> owner = Host.started(NetListenService.class);
        SyncTaskHelperImp helper = (SyncTaskHelperImp) owner.get().getSystemService("synctask_service");
        // A one-element array, so the anonymous observer can raise a count that the test reads
        // afterwards.
        final int[] changes = {0};
        helper.registerDownloadObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        File dest = new File(ValtezaConfig.getInstance().getDownloadPath(), "a.mp4");
        SyncTaskInfo info = new SyncTaskInfo();
        info.id = "a";
        info.name = "a.mp4";
        info.setParamBean(new DownloadParamBean(url, dest.getPath()));

        helper.startTask(info); // asked before the bind completes
        // Waits for START with progress of at least 1, so some bytes have already arrived before
        // the task is stopped.
        SyncTaskInfo record = Host.waitForRecord(helper, "a", State.START, 1);
        assertTrue(changes[0] > 0);
        // Reading the record back by its _id gives the same param that was passed in, so the param
        // bean survived storage.
        assertEquals(info.param, helper.getSyncTaskInfo(record._id).param);

        helper.stopTask(record);
        // Idling the main looper delivers the stop before the hold is lifted; lifting the hold
        // first would let the download run on to 100.
        shadowOf(Looper.getMainLooper()).idle(); // stopped before the held bytes come
        host.server.holdAt = -1;
        // Progress under 100 and a file shorter than 1 MiB show that the stop cut the transfer
        // short.
        assertTrue(Host.waitForRecord(helper, "a", State.STOP, 0).progress < 100);
        assertTrue(dest.length() < 1024 * 1024);

        helper.deleteTask(Host.record(helper, "a"));
        // A null state waits until the record for "a" is gone.
        Host.waitForRecord(helper, "a", null, 0);
        assertFalse(dest.exists());

        owner.destroy();
        // Exactly one connection is unbound on destroy: the helper's binding to SyncTaskService.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(SyncTaskInfo.CONTENT_URI).isEmpty());
    }

    @Test
    public void aTaskIsRenamedAndDeletedThroughTheObjectItWasStartedWith() throws Exception {
        SyncTaskHelper helper = Host.syncTaskHelper();
        SyncTaskInfo info = new SyncTaskInfo();
        info.id = "b";
        info.setParamBean(new DownloadParamBean(host.serve("b", new byte[10]), host.files.getRoot() + "/c"));
        helper.startTask(info);
        // A 10-byte file finishes at once, so the wait is for STOP at progress 100.
        SyncTaskInfo renamed = Host.waitForRecord(helper, "b", State.STOP, 100);
        renamed.name = "b2";
        helper.addSyncTaskInfo(renamed);
        assertEquals("b2", Host.record(helper, "b").name);
        // Deletes through the object given to startTask, not the stored record, and still expects
        // the record with id "b" to disappear.
        helper.deleteTask(info);
        Host.waitForRecord(helper, "b", null, 0);
    }

    @Test
    public void aDownloadOverALongerLeftoverIsWholeAndGoesWithItsTask() throws Exception {
        File dest = host.files.newFile();
        // The 100-byte leftover is longer than the 17-byte response, so the result must not keep
        // its tail.
        Files.write(dest.toPath(), new byte[100]);
        // the server answers this address whole, whatever Range asks
        String url = RuntimeEnvironment.getApplication().getString(R.string.host) + "logout";
        SyncTask<?> task = new DownloadParamBean(url, dest.getPath()).getSyncTask();
        // call() runs the task on the test thread and returns a Boolean for success.
        assertTrue((Boolean) task.call());
        assertEquals("{\"resultCode\":-1}", new String(Files.readAllBytes(dest.toPath()), "UTF-8"));
        // Deleting the task removes its destination file as well.
        task.delete();
        assertFalse(dest.exists());
    }
}
