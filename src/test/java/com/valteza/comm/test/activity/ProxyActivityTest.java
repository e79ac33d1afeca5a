/*
 * Opens ContainerActivity with a plain Fragment, a title and a showHomeBtn flag, and checks the
 * services it hands out by getSystemService name: skin_service, titlebar_service and
 * progress_service. The skin test installs two skin packages into the shadow package manager and
 * waits for SimpleSkinManager to list them. It then counts activity creations through lifecycle
 * callbacks to show that each new skin recreates the activity once and that choosing the same skin
 * again does nothing. The other tests check the title bar's title, home button and menu placement,
 * and that progress set through the service reaches a progress view added later.
 */
package com.valteza.comm.test.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.valteza.comm.skin.SkinManager;
import com.valteza.comm.skin.imp.SimpleSkinManager;
import com.valteza.comm.test.activity.i.Progress;
import com.valteza.comm.test.activity.i.Skin;
import com.valteza.comm.test.activity.i.TitleBar;
import com.valteza.comm.test.view.SimpleTitleBarView;
import com.valteza.gansu.R;
import com.valteza.gansu.activity.ContainerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProxyActivityTest {

    /** A progress view as a layout would hold one. */
    static class Bar extends ProgressBar implements Progress.ProgressView<Bar> {
        Bar(Context context) {
            // The horizontal style makes the bar determinate, so setProgress takes effect and
            // getProgress reports it.
            super(context, null, android.R.attr.progressBarStyleHorizontal);
        }
    }

    /**
     * setup() takes the activity through create, start and resume; the extras name the fragment
     * class, the title and whether a home button is shown.
     */
    private static ActivityController<ContainerActivity> container(boolean showHomeBtn) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class)
                .putExtra("className", Fragment.class.getName()).putExtra("title", "标题")
                .putExtra("showHomeBtn", showHomeBtn);
        return Robolectric.buildActivity(ContainerActivity.class, intent).setup();
    }

    /**
     * Gives the package name of the skin context, telling which skin package supplies resources; a
     * null context makes it throw.
     */
    private static String skinOf(Activity activity) {
        return ((Skin) activity.getSystemService("skin_service")).getContext().getPackageName();
    }

    @Test
    public void chosenSkinSuppliesResourcesAndAChangeRecreates() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String name : new String[]{"com.valteza.gansu.skin1", "com.valteza.gansu.skin2"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            // a skin package is built from the app's resources
            info.applicationInfo.publicSourceDir = app.getApplicationInfo().publicSourceDir;
            // Registering with the shadow package manager lets the skin manager's scan find the
            // packages.
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // the skins are there when the app starts: its manager scans for them
        SkinManager manager = new SimpleSkinManager(app);
        // Polls for up to ten seconds, idling the main looper each round, because the skins may
        // appear only after posted work runs.
        long deadline = System.currentTimeMillis() + 10000;
        while (manager.getSkins().size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The order of getSkins decides which is first and which second; the test only needs the
        // two to differ.
        SkinManager.SkinInfo first = manager.getSkins().get(0), second = manager.getSkins().get(1);
        ActivityController<ContainerActivity> controller = container(false);
        ContainerActivity plain = controller.get();
        // With no skin chosen, the skin context is null and the activity uses its base context's
        // Resources.
        assertNull(((Skin) plain.getSystemService("skin_service")).getContext());
        assertSame(plain.getBaseContext().getResources(), plain.getResources());
        // A one-element array lets the anonymous callback count creations; it is registered after
        // the first create, so it counts only recreations.
        final int[] created = {0};
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) {
                created[0]++;
            }
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) {}
        });

        // Choosing a skin is expected to recreate the activity once, after which the controller's
        // activity takes resources from the skin package.
        manager.setSkin(first);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, created[0]);
        // controller.get() now returns the recreated instance, not plain.
        ContainerActivity skinned = controller.get();
        assertEquals(first.name, skinOf(skinned));
        assertNotSame(skinned.getBaseContext().getResources(), skinned.getResources());

        // choosing the same skin changes nothing; choosing another recreates the activity once
        manager.setSkin(first);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, created[0]);
        manager.setSkin(second);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, created[0]);
        assertEquals(second.name, skinOf(controller.get()));
    }

    @Test
    public void titleBarViewShowsTitleAndMenus() {
        // With showHomeBtn true, the home button is the first child of the bar's first child
        // group.
        ContainerActivity activity = container(true).get();
        SimpleTitleBarView bar = (SimpleTitleBarView) activity.findViewById(R.id.title_bar);
        assertEquals("标题", bar.getTitle().toString());
        TitleBar titleBar = (TitleBar) activity.getSystemService("titlebar_service");
        Button home = (Button) ((ViewGroup) bar.getChildAt(0)).getChildAt(0);
        assertEquals("首页", home.getText().toString());

        // addRightMenu is expected to place the view in a group that is a direct child of the bar,
        // and removeLeftMenu to detach the home button.
        View menu = new View(activity);
        titleBar.addRightMenu(menu);
        assertSame(bar, menu.getParent().getParent());
        titleBar.removeLeftMenu(home);
        assertNull(home.getParent());
    }

    @Test
    public void progressServiceDrivesTheProgressViewOnceThere() {
        ContainerActivity activity = container(false).get();
        Progress progress = (Progress) activity.getSystemService("progress_service");
        // Setting progress before any progress view exists must not fail.
        progress.setProgress(10);
        Bar bar = new Bar(activity);
        ((ViewGroup) activity.findViewById(R.id.container)).addView(bar);
        // The second value reaching the bar shows that the service finds a progress view added to
        // R.id.container after the activity was built.
        progress.setProgress(40);
        assertEquals(40, bar.getProgress());
    }
}
