/*
 * Checks VideoPlayActivity against the server and a ShadowMediaPlayer holding a 100 s video. The
 * activity should send a study record on start and save the position every 30 s and on back. After
 * a playback error it should stop the autosave. Seeking is capped unless the course is finished,
 * and when the server is down a study-record task is queued. play() opens the activity with ids
 * and a guid; drag and fastForward drive the media controller, and find locates its widgets.
 */
package com.valteza.gansu.activity;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import com.valteza.comm.service.SyncTaskService;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.test.bean.synctask.TaskInfo;
import com.valteza.gansu.ParamBean.MyTaskType;
import com.valteza.gansu.StandIn;
import com.valteza.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static com.valteza.gansu.Until.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A logged-in user plays a 100 s course video (the player is Robolectric's; time passes with the
 * main looper).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayActivityTest {
    static final String VIDEO = "/sdcard/course/1.mp4";
    Application app;
    StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StandIn.start();
        StandIn.logIn("zhangsan", "123456");
        // Duration 100000 ms and preparation delay 500 ms, which is why play() sees playback begin
        // at clock 0.5 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(100000, 500));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** opened at clock 0, prepared and playing from 0.5 s, returned at 1 s */
    VideoPlayActivity play(boolean finished) {
        Intent intent = new Intent(app, VideoPlayActivity.class).putExtra(VideoPlayActivity.PATH, VIDEO)
                .putExtra(VideoPlayActivity.CLASSID, 11).putExtra(VideoPlayActivity.COURSEID, 203)
                .putExtra(VideoPlayActivity.CWAREID, 7).putExtra(VideoPlayActivity.COURSEWARE_GUID, "g-1")
                .putExtra(VideoPlayActivity.IS_FINISHED, finished);
        // setup() starts loading at clock 0; idling 1 s passes the 0.5 s preparation, so about 0.5
        // s has been played on return.
        VideoPlayActivity activity = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(activity.videoView.isPlaying());
        return activity;
    }

    @Test
    public void playingRecordsStudyThenLastTimeEvery30sAndOnBack() throws Exception {
        VideoPlayActivity activity = play(false);
        // The single record should carry COURSEID 203, the guid, and userId 1001 of the logged-in
        // account.
        until("the study record", () -> server.studyRecords.size() == 1);
        assertEquals("203", server.studyRecords.get(0).get("courseId"));
        assertEquals("g-1", server.studyRecords.get(0).get("guid"));
        assertEquals("1001", server.studyRecords.get(0).get("userId"));

        // This moves the clock to 31 s and the position to about 30.5 s; the first timed save is
        // expected to report "30".
        shadowOf(getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        until("the last time", () -> server.studyLastTimes.size() == 1);
        assertEquals("30", server.studyLastTimes.get(0).get("time"));

        // Five more seconds put the position at 35 s or later. The back save must send the whole
        // seconds read here, and the list must hold exactly two entries, so no extra timed save
        // may fall in between.
        shadowOf(getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        int seconds = activity.videoView.getCurrentPosition() / 1000;
        assertTrue(seconds >= 35);
        activity.onBackPressed();
        until("the close", activity::isFinishing);
        assertEquals(2, server.studyLastTimes.size());
        assertEquals(String.valueOf(seconds), server.studyLastTimes.get(1).get("time"));
        assertEquals("g-1", server.studyLastTimes.get(1).get("guid"));
    }

    @Test
    public void playbackErrorStopsTheAutoSave() {
        VideoPlayActivity activity = play(false);
        // 1 is MediaPlayer.MEDIA_ERROR_UNKNOWN. Afterwards no message with what 0, the pending
        // save, may remain queued.
        activity.onError(null, 1, 0);
        assertTrue(activity.isFinishing());
        assertFalse(activity.autoSaveHandler.hasMessages(0));
    }

    @Test
    public void dragAndFastForwardStopAtFurthestPlayedUnlessFinished() {
        VideoPlayActivity activity = play(false);
        // The furthest point played is now about 20.5 s. A touch down on the video view lets it
        // show the media controller that drag and fastForward use.
        shadowOf(getMainLooper()).idleFor(20, TimeUnit.SECONDS); // at 20.5 s
        activity.videoView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(getMainLooper()).idle();
        // The expected values imply that progress 800 stands for 80 s and 30 for 3 s. The forward
        // seek to 80 s is refused, which leaves 20.5 s, while the backward seek to 3 s is allowed.
        // A fast forward adds 15 s, 3 + 15 = 18 s; the second fast forward would reach 33 s, past
        // the furthest point, so the position stays at 18 s.
        drag(activity, 800);
        assertEquals(20500, activity.videoView.getCurrentPosition(), 500);
        drag(activity, 30);
        assertEquals(3000, activity.videoView.getCurrentPosition(), 500);
        fastForward(activity);
        assertEquals(18000, activity.videoView.getCurrentPosition(), 500);
        fastForward(activity);
        assertEquals(18000, activity.videoView.getCurrentPosition(), 500);

        // With IS_FINISHED true the same moves are not capped: 80 s, then 80 + 15 = 95 s.
        activity = play(true);
        drag(activity, 800);
        assertEquals(80000, activity.videoView.getCurrentPosition(), 500);
        fastForward(activity);
        assertEquals(95000, activity.videoView.getCurrentPosition(), 500);
    }

    @Test
    public void backWithServerStoppedQueuesStudyRecordTask() throws Exception {
        // Registers the service's binder, so the activity's bindService reaches this
        // SyncTaskService; the finally block destroys it.
        ServiceController<SyncTaskService> service = Robolectric.buildService(SyncTaskService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncTaskService.class),
                service.get().onBind(null));
        try {
            VideoPlayActivity activity = play(false);
            shadowOf(getMainLooper()).idleFor(10, TimeUnit.SECONDS);
            // With the server stopped, the back save cannot be delivered, and a task is expected
            // in its place.
            server.stop();
            activity.onBackPressed();
            until("the queued task", () -> activity.isFinishing() && !activity.syncTaskHelper.getAllSyncTaskInfo().isEmpty());
            List<SyncTaskInfo> tasks = activity.syncTaskHelper.getAllSyncTaskInfo();
            assertEquals(1, tasks.size());
            TaskInfo taskInfo = TaskInfo.parse(tasks.get(0));
            assertEquals(MyTaskType.TYPE_STUDY_RECORD, taskInfo.taskType);
            assertEquals(1001, taskInfo.userId);
            // The task id is the CWAREID extra, 7.
            assertEquals(7, taskInfo.id);
        } finally {
            service.destroy();
        }
    }

    /**
     * Runs the full user sequence through the listener the SeekBar holds, with fromUser true, so
     * the activity sees start, change and stop as from a real drag.
     */
    static void drag(VideoPlayActivity activity, int progress) {
        SeekBar bar = find(activity.mediaController, SeekBar.class);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
        shadowOf(getMainLooper()).idle();
    }

    static void fastForward(VideoPlayActivity activity) {
        find(activity.mediaController, Button.class).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Depth-first search in child order; it returns the first view of the type, the root included,
     * or null when there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
