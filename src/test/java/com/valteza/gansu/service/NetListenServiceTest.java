/*
 * Checks that a study record queued while the server is down is sent once connectivity returns,
 * and is not sent again. The Host rule supplies the server, its files and the sync task helper.
 * The test stops the server and starts a task carrying a SaveStudyParamBean. It then restarts the
 * server on the same files root and switches connectivity through the shadow ConnectivityManager,
 * broadcasting CONNECTIVITY_ACTION each time.
 */
package com.valteza.gansu.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.valteza.comm.sync.SyncTask.State;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.comm.test.bean.synctask.TaskInfo;
import com.valteza.gansu.Host;
import com.valteza.gansu.ParamBean.MyTaskType;
import com.valteza.gansu.ParamBean.SaveStudyParamBean;
import com.valteza.gansu.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetListenServiceTest {
    @Rule
    public Host host = new Host();

    @Test
    public void queuedStudyRecordIsSentWhenTheNetworkReturnsAndThenDeleted() throws Exception {
        StandIn.logIn("zhangsan", "123456");
        SyncTaskHelper helper = Host.syncTaskHelper();
        host.server.stop();
        // as the video screen queues a study time the server did not take
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.id = 9;
        taskInfo.taskType = MyTaskType.TYPE_STUDY_RECORD;
        taskInfo.userId = 1001;
        // The record id is TaskInfo.toString() over the id, type and user set above, and every
        // waitForRecord call below looks the record up by it.
        String id = taskInfo.toString();
        SyncTaskInfo info = new SyncTaskInfo();
        info.id = id;
        info.name = "第一课";
        info.state = State.INVALID.getValue();
        info.setParamBean(new SaveStudyParamBean(3, 201, "guid-1", 120, 1001));
        helper.startTask(info);
        // With the server stopped, the task must settle at STOP with progress 0, so nothing is
        // counted as sent.
        assertEquals(0, Host.waitForRecord(helper, id, State.STOP, 0).progress);

        host.server = StandIn.start(host.files.getRoot());
        connectivity(true);
        // Once the network returns, the same record reaches STOP at 100. The server must then hold
        // exactly one study time, carrying the guid and the time of 120 from the param bean.
        Host.waitForRecord(helper, id, State.STOP, 100);
        assertEquals(1, host.server.studyLastTimes.size());
        assertEquals("guid-1", host.server.studyLastTimes.get(0).get("guid"));
        assertEquals("120", host.server.studyLastTimes.get(0).get("time"));

        // A second down-and-up cycle must not send again: the record is awaited with no state, and
        // the server still holds one entry.
        connectivity(false);
        connectivity(true);
        Host.waitForRecord(helper, id, null, 0);
        assertEquals(1, host.server.studyLastTimes.size());
    }

    /**
     * Captured on the first call, before anything has set it to null, so that connectivity(true)
     * can put the original network back.
     */
    private static NetworkInfo network;

    private static void connectivity(boolean up) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network == null) {
            network = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(up ? network : null);
        // The broadcast followed by a looper idle lets any receiver of CONNECTIVITY_ACTION react
        // before this method returns.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
