/*
 * Checks DownloadHistoryFragment hosted in ContainerActivity. Two download tasks are added through
 * the activity's SyncTaskHelper and appear as list rows. Clicking the unfinished row starts
 * nothing. Clicking the finished row starts DecryptActivity with the stored file path,
 * VideoPlayActivity as the target, and the task's ids in a bundle.
 */
package com.valteza.gansu.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.gansu.ParamBean.ResourceDownloadParamBean;
import com.valteza.gansu.R;
import com.valteza.gansu.activity.ContainerActivity;
import com.valteza.gansu.activity.DecryptActivity;
import com.valteza.gansu.activity.VideoPlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadHistoryFragmentTest {

    /**
     * Id and name are both the given name, and the file path is "/sdcard/<name>.valteza". The
     * first four numbers are expected back as CLASSID, COURSEID, CWAREID and MID.
     */
    SyncTaskInfo download(String name, int progress, int state) {
        SyncTaskInfo info = new SyncTaskInfo();
        info.id = name;
        info.name = name;
        info.progress = progress;
        info.state = state;
        info.setParamBean(new ResourceDownloadParamBean(1, 2, 3, 4, "http://localhost/" + name, "/sdcard/" + name + ".valteza", 1001));
        return info;
    }

    @Test
    public void listsDownloadsAndOpensAFinishedOne() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class);
        intent.putExtra("className", DownloadHistoryFragment.class.getName());
        Activity activity = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        // The helper is reached as a system service under the name "synctask_service".
        SyncTaskHelper helper = (SyncTaskHelper) activity.getSystemService("synctask_service");
        // lesson1 is complete and stopped and counts as finished; lesson2 is at 40% and still
        // started.
        helper.addSyncTaskInfo(download("lesson1", 100, SyncTask.State.STOP.getValue()));
        helper.addSyncTaskInfo(download("lesson2", 40, SyncTask.State.START.getValue()));
        shadowOf(Looper.getMainLooper()).idle();

        // The list is expected to be the only content placed in R.id.container, at child 0.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0);
        // Creates the row views, so the item clicks below have views to act on.
        shadowOf(list).populateItems();
        assertEquals(2, list.getAdapter().getCount());
        // Rows keep the order of adding. lesson2 is row 1, shown as name, percent and state text
        // separated by two spaces.
        assertEquals("lesson2  40%  下载中", list.getAdapter().getItem(1));

        shadowOf(list).performItemClick(1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(DecryptActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/sdcard/lesson1.valteza", open.getStringExtra(DecryptActivity.PATH));
        assertEquals(VideoPlayActivity.class.getName(), open.getStringExtra(DecryptActivity.CLASSNAME));
        Bundle ids = open.getBundleExtra(DecryptActivity.BUNDLE);
        // The four ids are joined into one string, so a mismatch shows all of them at once.
        assertEquals("1 2 3 4", ids.getInt(VideoPlayActivity.CLASSID) + " " + ids.getInt(VideoPlayActivity.COURSEID)
                + " " + ids.getInt(VideoPlayActivity.CWAREID) + " " + ids.getInt(VideoPlayActivity.MID));
    }
}
