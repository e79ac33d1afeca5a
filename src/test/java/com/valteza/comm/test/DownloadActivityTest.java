/*
 * Seeds two downloads through DownloadDB, opens DownloadActivity and reads its adapter's rows,
 * each formatted as file name, percent and state name separated by two spaces. Updating one
 * download through the same DB and idling the main looper shows that the list follows later
 * changes without the activity being rebuilt.
 */
package com.valteza.comm.test;

import android.app.Application;
import android.os.Looper;

import com.valteza.comm.net.DownloadManager.DownloadState;
import com.valteza.comm.test.db.bean.Download;
import com.valteza.comm.test.db.help.DownloadDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screen the download notification opens lists the downloads with their progress and state.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    @Test
    public void listsTheDownloadsAndFollowsTheirChanges() {
        Application app = RuntimeEnvironment.getApplication();
        DownloadDB db = new DownloadDB(app);
        // The query string is left out of the listed name, so this row reads a.mp4.
        Download video = download("http://localhost:8089/files/a.mp4?t=1", "/sdcard/a.mp4");
        video.state = DownloadState.DOWNLOAD.getValue();
        db.createForDB(video);
        Download book = download("http://localhost:8089/files/b.pdf", "/sdcard/b.pdf");
        book.state = DownloadState.STOP.getValue();
        book.progress = 100;
        db.createForDB(book);

        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        assertEquals(2, activity.adapter.getCount());
        assertEquals("a.mp4  0%  DOWNLOAD", activity.adapter.getItem(0));
        assertEquals("b.pdf  100%  STOP", activity.adapter.getItem(1));

        // A fresh bean with the same url and destPath is expected to update the existing row
        // instead of adding one; progress 25 is then listed as 25%.
        Download paused = download(video.url, video.destPath);
        paused.fileSize = 2048;
        paused.progress = 25;
        paused.state = DownloadState.PAUSE.getValue();
        db.updateForDB(paused);
        db.close();
        // Idling runs whatever the update or close posted to the main looper before the row is
        // read again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a.mp4  25%  PAUSE", activity.adapter.getItem(0));
    }

    private Download download(String url, String destPath) {
        Download download = new Download();
        download.url = url;
        download.destPath = destPath;
        return download;
    }
}
