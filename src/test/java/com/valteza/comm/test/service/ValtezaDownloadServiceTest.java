/*
 * Drives ValtezaDownloadService through a Messenger, as a bound client would. bind creates the
 * service and registers a reply Messenger on the main looper whose Bundles collect in replies. ask
 * writes the Download row into DownloadDB and then sends the url and destPath, and a receiver
 * collects the urls of finish broadcasts. The first test downloads two files whole and checks the
 * mid-way progress reply, the final STOP replies, the database rows at 100 and STOP, and the two
 * notifications that open DownloadActivity. The second test uses HeldService to freeze a download
 * at its first bytes and stop it, expecting PAUSE with the partial file kept. It also expects a
 * missing file to end in PAUSE without a broadcast, and asking again for the stopped file to
 * finish it whole.
 */
package com.valteza.comm.test.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.valteza.comm.net.DownloadManager.DownloadState;
import com.valteza.comm.service.DownloadService;
import com.valteza.comm.test.DownloadActivity;
import com.valteza.comm.test.db.bean.Download;
import com.valteza.comm.test.db.help.DownloadDB;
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import static com.valteza.gansu.Until.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A client bound to ValtezaDownloadService asks for downloads by message and hears their state.
 */
@RunWith(RobolectricTestRunner.class)
public class ValtezaDownloadServiceTest {
    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    StandInServer server;
    Application app = RuntimeEnvironment.getApplication();
    /** the service's messages to the client, and the urls of the finish broadcasts */
    final List<Bundle> replies = new ArrayList<Bundle>();
    final List<String> finished = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = StandIn.start(served.getRoot());
        // Registered on the application, so broadcasts sent from the service's context reach it;
        // each finish appends its "url" extra.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished.add(intent.getStringExtra("url"));
            }
        }, new IntentFilter(ValtezaDownloadService.BROADCAST_DOWNLOADED_ACTION));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void twoFilesDownloadWholeWithProgressRowsNotificationsAndBroadcast() throws Exception {
        Messenger service = bind(ValtezaDownloadService.class);
        // The two sizes differ, and serve seeds its random bytes with the size, so the two files
        // also differ in content.
        byte[] a = serve("a.mp4", 700 * 1024), b = serve("b.pdf", 300 * 1024);
        ask(service, DownloadService.MSG_DOWNLOAD, "a.mp4");
        ask(service, DownloadService.MSG_DOWNLOAD, "b.pdf");
        // Waits until both finish broadcasts have arrived before any file is read.
        until("both finishes", () -> finished.size() == 2);

        assertArrayEquals(a, Files.readAllBytes(dest("a.mp4").toPath()));
        assertArrayEquals(b, Files.readAllBytes(dest("b.pdf").toPath()));
        boolean midway = false;
        for (Bundle reply : replies) {
            // In replies, "percent" holds bytes rather than a percentage: it is compared with
            // a.length (716800). A mid-way reply is one for a.mp4 in DOWNLOAD state with 0 <
            // percent < 716800.
            midway |= url("a.mp4").equals(reply.getString("url")) && reply.getLong("percent") > 0
                    && reply.getLong("percent") < a.length && reply.getInt("downloadState") == DownloadState.DOWNLOAD.getValue();
        }
        assertTrue("no progress on the way", midway);
        assertEquals(DownloadState.STOP.getValue(), lastReply("a.mp4").getInt("downloadState"));
        // The last reply for a.mp4 reports the whole length in bytes.
        assertEquals(a.length, lastReply("a.mp4").getLong("percent"));
        DownloadDB db = new DownloadDB(app);
        List<Download> rows = db.getAll();
        db.close();
        // One row per MSG_DOWNLOAD ask, since ask creates each row.
        assertEquals(2, rows.size());
        for (Download row : rows) {
            // Rows, unlike replies, hold progress as a percentage, here 100.
            assertEquals(100, row.progress);
            assertEquals(DownloadState.STOP.getValue(), row.state);
        }
        List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // One notification per download; the first one's content intent targets DownloadActivity.
        assertEquals(2, notifications.size());
        assertEquals(DownloadActivity.class.getName(),
                shadowOf(notifications.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** Holds the download's thread at its first bytes until the test lets it go on. */
    public static class HeldService extends ValtezaDownloadService {
        /**
         * Static, so the test can reach them without the service instance; held opens when the
         * download thread first reports bytes, and release lets that thread go on.
         */
        static final CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);

        @Override
        public void updateState(DownloadState state, long percent, long fileSize, String url, String destPath) {
            // percent > 0 skips the starting report; once held has reached 0, later updates pass
            // straight through, so only the first one with bytes blocks.
            if (percent > 0 && held.getCount() > 0) {
                held.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            // After release, the update goes on to the real service unchanged.
            super.updateState(state, percent, fileSize, url, destPath);
        }
    }

    @Test
    public void stoppedHalfWayPausesKeepsItsPartAndResumes() throws Exception {
        Messenger service = bind(HeldService.class);
        byte[] c = serve("c.mp3", 2 * 1024 * 1024);
        ask(service, DownloadService.MSG_DOWNLOAD, "c.mp3");
        // held at 0 means the download thread is blocked inside updateState with part of the file
        // written.
        until("the held download", () -> HeldService.held.getCount() == 0);
        ask(service, DownloadService.MSG_STOP_DOWNLOAD, "c.mp3");
        // Runs the stop message on the main looper while the download is still held, so the stop
        // lands before any more bytes are written.
        shadowOf(Looper.getMainLooper()).idle();
        HeldService.release.countDown();
        until("c.mp3 to end", () -> ended("c.mp3"));

        Bundle paused = lastReply("c.mp3");
        assertEquals(DownloadState.PAUSE.getValue(), paused.getInt("downloadState"));
        assertTrue(paused.getLong("percent") > 0 && paused.getLong("percent") < c.length);
        // The bytes reported with PAUSE equal the partial file's length, the part that a resume
        // continues from.
        assertEquals(paused.getLong("percent"), dest("c.mp3").length());
        DownloadDB db = new DownloadDB(app);
        // get(0) is c.mp3's row, the only row created so far.
        assertEquals(DownloadState.PAUSE.getValue(), db.getAll().get(0).state);
        db.close();

        // a file the server lacks is not taken for done either
        ask(service, DownloadService.MSG_DOWNLOAD, "none.mp3");
        until("none.mp3 to end", () -> ended("none.mp3"));
        // A missing file ends in PAUSE rather than STOP, and with no broadcast.
        assertEquals(DownloadState.PAUSE.getValue(), lastReply("none.mp3").getInt("downloadState"));
        assertTrue(finished.isEmpty());

        // asked again, the stopped one goes on from its part to the whole file
        ask(service, DownloadService.MSG_DOWNLOAD, "c.mp3");
        // Only c.mp3 finishes, so one broadcast marks the end of the resumed download.
        until("the finish", () -> finished.size() == 1);
        assertArrayEquals(c, Files.readAllBytes(dest("c.mp3").toPath()));
    }

    private Messenger bind(Class<? extends DownloadService> type) throws Exception {
        // Built and created through Robolectric rather than bindService; onBind's binder is
        // wrapped in a Messenger for sending.
        DownloadService created = Robolectric.buildService(type).create().get();
        Messenger service = new Messenger(created.onBind(new Intent(app, type)));
        Message register = Message.obtain(null, DownloadService.MSG_REGISTER_CLIENT);
        // Replies are handled on the main looper, so they arrive only as that looper runs its
        // queue.
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Each reply carries its Bundle in msg.obj.
                replies.add((Bundle) msg.obj);
            }
        });
        service.send(register);
        return service;
    }

    /** A caller creates the row before it asks for the download. */
    private void ask(Messenger service, int what, String name) throws Exception {
        // Only download requests create a row; a stop request sends just the Bundle.
        if (what == DownloadService.MSG_DOWNLOAD) {
            Download download = new Download();
            download.url = url(name);
            download.destPath = dest(name).getPath();
            DownloadDB db = new DownloadDB(app);
            db.createForDB(download);
            db.close();
        }
        Bundle data = new Bundle();
        data.putString("url", url(name));
        data.putString("destPath", dest(name).getPath());
        // Message.obtain puts the Bundle in obj, where the service reads url and destPath.
        service.send(Message.obtain(null, what, data));
    }

    private Bundle lastReply(String name) {
        Bundle last = null;
        for (Bundle reply : replies) {
            // Keeps the last matching reply; the result is null when no reply names the url.
            last = url(name).equals(reply.getString("url")) ? reply : last;
        }
        return last;
    }

    private boolean ended(String name) {
        // Ended means at least one reply exists and the latest is in any state but DOWNLOAD.
        return lastReply(name) != null && lastReply(name).getInt("downloadState") != DownloadState.DOWNLOAD.getValue();
    }

    private byte[] serve(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // The size doubles as the seed, so a given size always gives the same bytes.
        new Random(size).nextBytes(bytes);
        Files.write(new File(served.getRoot(), name).toPath(), bytes);
        return bytes;
    }

    private String url(String name) {
        return app.getString(R.string.host) + "files/" + name;
    }

    private File dest(String name) {
        // Destinations sit under the app's files folder, in "download".
        return new File(new File(app.getFilesDir(), "download"), name);
    }

}
