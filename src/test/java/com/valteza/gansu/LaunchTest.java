/*
 * Launches the app the way Android does. It grants INTERNET and WRITE_EXTERNAL_STORAGE, then
 * builds the activity named by the package manager's launch intent, so the manifest decides the
 * splash screen. It then sleeps and idles the main looper until the splash starts another
 * activity, builds that activity from the intent it was given, and checks that it is LoginActivity
 * and that the splash is finishing. A server is started before each test and stopped after it.
 */
package com.valteza.gansu;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.valteza.gansu.activity.LoginActivity;
import com.valteza.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would: MyApplication, then the manifest's launcher activity, and
 * follows the screens it opens, printing each. The host's part: the user allows the permissions
 * asked for, and time passes.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandIn.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void launcherShowsSplashThenLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The launcher comes from the manifest, so the test never names the splash class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("screen: " + splash.getClass().getSimpleName());

        Intent next = null;
        // At most 100 rounds of 50 ms, about 5 seconds; the sleep lets background threads
        // progress, the idle runs what they posted, and the loop stops at the first started
        // activity.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
        }
        // Still null after every round means the splash started nothing.
        assertNotNull("the splash opened nothing", next);
        Activity login = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println("screen: " + login.getClass().getSimpleName());
        assertEquals(LoginActivity.class, login.getClass());
        assertEquals(true, splash.isFinishing());
    }
}
