/*
 * Checks how the sync task services handle two cases. In the first, a task whose upload throws
 * must end in State.ERROR, and NotificationService must leave a notification for it under the
 * record's id. In the second, a record left in State.START must turn to State.STOP when
 * SyncTaskService is created.
 */
package com.valteza.comm.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.valteza.comm.sync.SyncTask.State;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.sync.imp.SimpleSyncTaskInfoRecord;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.gansu.Host;
import com.valteza.gansu.ParamBean.SaveStudyParamBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncTaskServiceTest {
    @Rule
    public Host host = new Host();

    @Test
    public void taskThatThrowsEndsInErrorAndItsNotificationSaysSo() throws Exception {
        Host.started(NotificationService.class);
        SyncTaskHelper helper = Host.syncTaskHelper();
        SyncTaskInfo info = new SyncTaskInfo();
        info.id = "study";
        info.name = "第一课";
        // a stored class id that is no number makes the upload throw
        SaveStudyParamBean bean = new SaveStudyParamBean();
        bean.parse("{\"classId\":\"x\"}");
        info.setParamBean(bean);
        helper.startTask(info);

        // Blocks until the stored record for task id "study" shows ERROR; the returned record
        // supplies the _id used to find the notification.
        SyncTaskInfo record = Host.waitForRecord(helper, "study", State.ERROR, 0);
        // Idling the main looper runs any notification update posted there before the notification
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the record's database _id, which the test expects the
        // service to use as its notification id.
        Notification notification = shadowOf(nm).getNotification(record._id);
        assertEquals("0%时 发生错误", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void taskLeftRunningIsStoppedWhenTheServiceStartsAgain() {
        SimpleSyncTaskInfoRecord records = new SimpleSyncTaskInfoRecord(RuntimeEnvironment.getApplication());
        SyncTaskInfo info = new SyncTaskInfo();
        info.id = "left running";
        info.state = State.START.getValue();
        // The record is stored already in START, so no task is ever run; the query below reads it
        // back by info._id.
        records.create(info);
        // Only create and destroy run, so the change to STOP comes from the service's start-up
        // alone.
        Robolectric.buildService(SyncTaskService.class).create().destroy();
        assertEquals(State.STOP.getValue(), records.query(info._id).state);
    }
}
