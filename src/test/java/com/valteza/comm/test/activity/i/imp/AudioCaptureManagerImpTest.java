/*
 * Gets an AudioCapture for a file under the activity's files directory. Through Robolectric's
 * MediaRecorder shadow, it checks that start records from the microphone into that path and that
 * stop returns the path, or an empty string when nothing was started.
 */
package com.valteza.comm.test.activity.i.imp;

import android.app.Activity;
import android.media.MediaRecorder;

import com.valteza.comm.test.activity.BaseActivity;
import com.valteza.comm.test.activity.i.AudioCaptureManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * "audiocapture_service" records from the microphone to a file.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCaptureManagerImpTest {
    @Test
    public void startThenStopGivesThePath() {
        Activity activity = Robolectric.buildActivity(BaseActivity.class).create().get();
        AudioCaptureManager manager = (AudioCaptureManager) activity.getSystemService("audiocapture_service");
        String path = new File(activity.getFilesDir(), "record/a.3gp").getPath();
        AudioCaptureManager.AudioCapture capture = manager.getAudioCapture(path);
        // Stopping before start is expected to return an empty string instead of the path, and not
        // to throw.
        assertEquals("nothing recorded yet", "", capture.stop());

        capture.start();
        // The recorder is read straight from the implementation class so its shadow can report
        // state, source and output path.
        MediaRecorder recorder = ((AudioCaptureManagerImp.SimpleAudioCapture) capture).mediaRecorder;
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(recorder).getAudioSource());
        assertEquals(path, shadowOf(recorder).getOutputPath());
        assertEquals(path, capture.stop());
    }
}
