/*
 * Checks that courseware encrypted by either EncryptionTool or EncryptionTool2 is decrypted by
 * DecryptActivity into a plain copy at dest, handed to VideoPlayActivity, and that the copy is
 * deleted when the player returns. It also checks that a null path, a missing file or a file with
 * one flipped bit end in a toast and a finished activity, with no player started. setUp starts the
 * server, logs in, and writes 300 KiB of seeded random bytes as "plain". encrypted() derives each
 * stored file from those bytes, and open() launches the activity for a path.
 */
package com.valteza.gansu.activity;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.valteza.comm.util.EncryptionTool;
import com.valteza.comm.util.EncryptionTool2;
import com.valteza.gansu.StandIn;
import com.valteza.gansu.utils.ValtezaConfig;
import com.valteza.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static com.valteza.gansu.Until.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloaded courseware is stored encrypted (".valteza" by EncryptionTool, ".valteza3" by
 * EncryptionTool2, key and parts as the download task uses) and opened through DecryptActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class DecryptActivityTest {
    Application app;
    StandInServer server;
    /**
     * 300 * 1024 = 307200 bytes, so the offsets 150000 to 151000 compared in the first test lie
     * well inside the file.
     */
    byte[] plain = new byte[300 * 1024];
    File dir;
    String dest;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StandIn.start();
        StandIn.logIn("zhangsan", "123456");
        // Gives StatFs queries on external storage 100000 total, free and available blocks, so the
        // activity finds room for the decrypted copy.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // Seed 1 yields the same bytes on every run, so a failing comparison repeats exactly.
        new Random(1).nextBytes(plain);
        dir = app.getExternalFilesDir(null);
        Files.write(new File(dir, "plain").toPath(), plain);
        // The first test registers media info under this exact path, so the player can prepare the
        // decrypted copy.
        dest = ValtezaConfig.getInstance().getCachePath() + "play.mp4";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The TITLE in the bundle is expected back on the intent that starts the player. setup() takes
     * the activity through create, start and resume.
     */
    DecryptActivity open(String path) {
        Bundle bundle = new Bundle();
        bundle.putString(VideoPlayActivity.TITLE, "第一课");
        Intent intent = new Intent(app, DecryptActivity.class).putExtra(DecryptActivity.PATH, path)
                .putExtra(DecryptActivity.DESTPATH, dest)
                .putExtra(DecryptActivity.CLASSNAME, VideoPlayActivity.class.getName())
                .putExtra(DecryptActivity.BUNDLE, bundle);
        return Robolectric.buildActivity(DecryptActivity.class, intent).setup().get();
    }

    /**
     * Names ending in ".valteza3" go through EncryptionTool2 with 100 part flags, of which only
     * slots 0 and 99 are set. Every other name goes through EncryptionTool. assertTrue requires
     * the chosen tool to report success.
     */
    File encrypted(String name) {
        File plainFile = new File(dir, "plain");
        File file = new File(dir, name);
        int[] parts = new int[100];
        parts[0] = 1;
        parts[99] = 1;
        assertTrue(name.endsWith(".valteza3")
                ? new EncryptionTool2().encrypt(plainFile, file, "valteza", parts)
                : new EncryptionTool().encrypt(plainFile.getPath(), file.getPath(), "valteza"));
        return file;
    }

    @Test
    public void encryptedFilesOpenInVideoPlayAndThePlainCopyGoesOnReturn() throws Exception {
        // 10000 ms of media with a 100 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dest), new ShadowMediaPlayer.MediaInfo(10000, 100));
        // Both formats reuse one dest, so the deletion check at the end of each pass also keeps
        // the next pass from reading the previous copy.
        for (String name : new String[]{"1.valteza", "2.valteza3"}) {
            File file = encrypted(name);
            byte[] stored = Files.readAllBytes(file.toPath());
            // Any extra length in the stored file is taken as a header in front of the body, so
            // stored[header + i] lines up with plain[i].
            int header = stored.length - plain.length;
            // The first 100 bytes sit in flagged slot 0 and must differ for both tools. The next
            // check expects bytes 150000 to 151000, near the middle of the file and so outside
            // slots 0 and 99, to match only for ".valteza3".
            assertFalse(Arrays.equals(plain, 0, 100, stored, header, header + 100));
            // EncryptionTool2 leaves the hundredths not flagged as they are
            assertEquals(name.endsWith("3"), Arrays.equals(plain, 150000, 151000, stored, header + 150000, header + 151000));

            DecryptActivity decrypt = open(file.getPath());
            // A one-element array lets the lambda keep the intent it finds, because each read of
            // the next started activity consumes that entry.
            ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
            // The player is started only after decryption, so the main looper is idled repeatedly
            // until the start appears.
            until("the player", () -> (started[0] = shadowOf(decrypt).getNextStartedActivityForResult()) != null);
            Intent intent = started[0].intent;
            assertEquals(VideoPlayActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("第一课", intent.getStringExtra(VideoPlayActivity.TITLE));
            assertEquals(dest, intent.getData().getPath());
            assertArrayEquals(plain, Files.readAllBytes(new File(dest).toPath()));

            // Idling 1 s passes the 100 ms preparation delay, so playback has begun.
            VideoPlayActivity play = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
            shadowOf(getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            assertTrue(play.videoView.isPlaying());
            play.onBackPressed();
            until("the player's close", play::isFinishing);
            // Robolectric does not deliver activity results on its own, so the player's result
            // code is handed back by hand; DecryptActivity is then expected to delete dest and
            // finish.
            shadowOf(decrypt).receiveResult(intent, shadowOf(play).getResultCode(), null);
            assertFalse(new File(dest).exists());
            assertTrue(decrypt.isFinishing());
        }
    }

    @Test
    public void missingPathOrFileAndDamagedFileAreTold() throws Exception {
        // A null path is refused at once, so neither waiting nor a file is needed.
        DecryptActivity decrypt = open(null);
        assertEquals("路径错误", ShadowToast.getTextOfLatestToast());
        assertTrue(decrypt.isFinishing());

        // XOR with 1 changes a single bit at offset 1000 and leaves the length unchanged, so only
        // the content check can catch the damage.
        File damaged = encrypted("3.valteza");
        RandomAccessFile raf = new RandomAccessFile(damaged, "rw");
        raf.seek(1000);
        int b = raf.read();
        raf.seek(1000);
        raf.write(b ^ 1);
        raf.close();
        for (File file : new File[]{new File(dir, "none.valteza"), damaged}) {
            // Clears the earlier toast, so the text read afterwards comes from this pass.
            ShadowToast.reset();
            DecryptActivity activity = open(file.getPath());
            until("the close", activity::isFinishing);
            assertEquals("解密失败，建议重新下载", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
            assertFalse(new File(activity.destPath).exists());
        }
    }
}
