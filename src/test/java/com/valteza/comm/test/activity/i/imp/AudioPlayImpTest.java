/*
 * Drives the audioplay_service of a BaseActivity. prepare brings an HTTP audio file into a cache
 * path with percent callbacks, and isPrepare reports whether the cached copy is there. getDuration
 * and play use MediaPlayer on that copy, and destroying the activity releases both players. Each
 * test serves files from a temporary folder through a server started in setUp and stopped in
 * tearDown. Robolectric's MediaPlayer shadow is told the cached file lasts 3000 ms, so duration
 * and completion can be checked without real audio.
 */
package com.valteza.comm.test.activity.i.imp;

import android.app.Activity;
import android.app.Application;
import android.media.MediaPlayer;
import android.os.Looper;

import com.valteza.comm.test.activity.BaseActivity;
import com.valteza.comm.test.activity.i.AudioPlay;
import com.valteza.gansu.R;
import com.valteza.gansu.StandIn;
import com.valteza.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * "audioplay_service": an audio URL is brought into the cache with its progress, then played.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayImpTest {
    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start(served.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void urlIsPreparedWithProgressThenPlaysAndTellsItsDuration() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(BaseActivity.class).create().get();
        final AudioPlay audioPlay = (AudioPlay) activity.getSystemService("audioplay_service");
        // 600 KiB of seeded random bytes gives the download room for the more-than-two percent
        // callbacks asserted below, and its content can be compared byte for byte.
        byte[] voice = new byte[600 * 1024];
        new Random(1).nextBytes(voice);
        Files.write(new File(served.getRoot(), "voice.amr").toPath(), voice);
        final String url = app.getString(R.string.host) + "files/voice.amr";

        assertFalse(audioPlay.isPrepare(url));
        // Synchronized because the callback may run on another thread while this thread reads the
        // list.
        final List<Integer> percents = Collections.synchronizedList(new ArrayList<Integer>());
        audioPlay.prepare(url, (path, percent) -> percents.add(percent));
        long deadline = System.currentTimeMillis() + 20000;
        // Polls for up to 20 seconds; passing the deadline fails the test instead of hanging it.
        while (!audioPlay.isPrepare(url)) {
            assertTrue("not prepared in time", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        assertTrue(percents.toString(), percents.size() > 2);
        assertEquals(100, (int) percents.get(percents.size() - 1));
        // getDestPath gives the cache file for the URL, which must hold exactly the served bytes.
        File cached = new File(((AudioPlayImp) audioPlay).getDestPath(url));
        assertArrayEquals(voice, Files.readAllBytes(cached.toPath()));

        // Tells the shadow player that this file lasts 3000 ms with no preparation delay, so
        // getDuration and the completion below have a known length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        assertEquals(3000, audioPlay.getDuration(url));
        final boolean[] stopped = {false};
        audioPlay.play(url, () -> stopped[0] = true);
        assertTrue(((AudioPlayImp) audioPlay).mediaPlayer.isPlaying());
        // Advancing the main looper by 4 s, past the 3 s length, lets the shadow finish playback
        // and run the completion runnable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue("the end of the audio was not told", stopped[0]);

        // an audio the server lacks is not taken for prepared
        final String missing = app.getString(R.string.host) + "files/none.amr";
        // This callback records -1 whatever percent it gets, so the loop below waits for any
        // answer about the missing file.
        audioPlay.prepare(missing, (path, percent) -> percents.add(-1));
        while (percents.get(percents.size() - 1) != -1) {
            // Allows 20 s beyond the first deadline, since the earlier wait may have used part of
            // it.
            assertTrue("no answer in time", System.currentTimeMillis() < deadline + 20000);
            Thread.sleep(20);
        }
        assertFalse(audioPlay.isPrepare(missing));
    }

    @Test
    public void secureUrlPlaysFromTheCacheAndThePlayersGoWithTheActivity() throws Exception {
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).create();
        AudioPlayImp audioPlay = (AudioPlayImp) controller.get().getSystemService("audioplay_service");
        // An https URL with a file already at its cache path is expected to count as prepared
        // without any download; one byte is enough because the shadow supplies the duration.
        String url = "https://localhost/voice.amr";
        File cached = new File(audioPlay.getDestPath(url));
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[1]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        assertTrue(audioPlay.isPrepare(url));
        assertEquals(3000, audioPlay.getDuration(url));
        audioPlay.play(url, () -> { });
        // Both players are taken before destroy so their states can be checked after the activity
        // releases them.
        MediaPlayer player = audioPlay.mediaPlayer, probe = audioPlay.durationMediaPlayer;
        assertTrue(player.isPlaying());
        // Destroying the activity is expected to release both the playback player and the duration
        // player, leaving each in END.
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(probe).getState());
    }
}
