/*
 * Serves 600 KiB of seeded random bytes through the Host rule, starts NotificationService and runs
 * AppHelper.downloadAPP into the app's download path. It then waits for a single notification
 * reading 100% and compares the saved file byte for byte. Last, it checks that the notification's
 * content intent opens the file as a package archive through the app's FileProvider.
 */
package com.valteza.gansu.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import com.valteza.comm.service.NotificationService;
import com.valteza.gansu.Host;
import com.valteza.gansu.StandIn;
import com.valteza.gansu.Until;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppHelperDownloadAppTest {
    @Rule
    public Host host = new Host();

    @Test
    public void downloadAppNotifiesUntilTheInstallerOpensTheFile() throws Exception {
        byte[] apk = new byte[600 * 1024];
        // The fixed seed of 7 gives the same payload on every run; 600 * 1024 is 614400 bytes.
        new Random(7).nextBytes(apk);
        String url = host.serve("app.apk", apk);
        Context app = RuntimeEnvironment.getApplication();
        StandIn.forgetFileProviderRoots();
        Host.started(NotificationService.class);
        File dest = new File(ValtezaConfig.getInstance().getDownloadPath(), "app.apk");

        AppHelper.downloadAPP(Host.syncTaskHelper(), "app.apk", url, dest.getPath());

        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one active notification is required, so the progress updates must reuse a single
        // notification rather than add new ones.
        Until.until("a notification at 100%", () -> nm.getActiveNotifications().length == 1 && "100%".equals(nm.getActiveNotifications()[0].getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
        assertArrayEquals(apk, Files.readAllBytes(dest.toPath()));
        Notification notification = nm.getActiveNotifications()[0].getNotification();
        assertEquals("app.apk", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent install = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The expected URI is computed with the same authority, so the intent must carry that
        // content URI, not the file's path.
        assertEquals(FileProvider.getUriForFile(app, "com.valteza.gansu.fileprovider", dest), install.getData());
    }
}
