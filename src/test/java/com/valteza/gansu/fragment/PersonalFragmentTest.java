/*
 * Drives the personal page, opened through ContainerActivity.personalPage, against a server that
 * is started and logged into before each test and stopped after it. One test checks the figures
 * shown at once and those refreshed from the server, along with the loaded photo. One clicks each
 * row, builds the started intent as a ContainerActivity and reads its title bar. One logs out,
 * then checks the next screen, the local user table and the server's answer for the old session.
 */
package com.valteza.gansu.fragment;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valteza.comm.test.view.SimpleTitleBarView;
import com.valteza.gansu.R;
import com.valteza.gansu.StandIn;
import com.valteza.gansu.activity.ContainerActivity;
import com.valteza.gansu.api.ClientApi;
import com.valteza.gansu.api.ClientApiProvider;
import com.valteza.gansu.api.GlobalSession;
import com.valteza.gansu.db.MySQLiteManager;
import com.valteza.gansu.db.User;
import com.valteza.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static com.valteza.gansu.Until.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PersonalFragmentTest {
    StandInServer server;
    /**
     * The same application backs personalPage and the shadowOf(app) calls, which read the intents
     * started through it.
     */
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void logIn() throws Exception {
        server = StandIn.start();
        StandIn.logIn("zhangsan", "123456");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    Activity open(Intent intent) {
        return Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
    }

    /**
     * Casts the view found by id to TextView, so an id that is missing from the current layout
     * fails with an exception here.
     */
    String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheUserAndFollowsTheServer() throws Exception {
        // the server's figures moved on since the login
        server.account("zhangsan").studying.add(203);
        // The first three fields are asserted with no wait, so they come from data held since the
        // login. tv_studying is awaited, because only a refresh from the server can bring it to 3
        // after course 203 was added.
        final Activity page = open(ContainerActivity.personalPage(app));
        assertEquals("张三", text(page, R.id.tv_name));
        assertEquals("用户名：zhangsan", text(page, R.id.tv_userName));
        assertEquals("1", text(page, R.id.tv_studied));
        assertEquals(View.GONE, page.findViewById(R.id.tv_click_login).getVisibility());
        until("the refreshed figures and the photo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the 96 px photo, rounded and padded by 2 px a side, in its frame
                Drawable face = ((ImageView) page.findViewById(R.id.iv_mine_face)).getDrawable();
                // Both parts must hold in the same check, since the refreshed count and the photo
                // may arrive in either order.
                return "3".equals(text(page, R.id.tv_studying)) && face instanceof BitmapDrawable
                        && ((BitmapDrawable) face).getBitmap().getWidth() == 100;
            }
        });
        // Read after the wait, so it reflects the refreshed figures.
        assertEquals("6", text(page, R.id.tv_total));
    }

    @Test
    public void rowsOpenTheirScreensUnderTheirTitles() {
        Activity page = open(ContainerActivity.personalPage(app));
        // rows and titles are parallel arrays: a click on rows[i] must open a screen whose title
        // bar shows titles[i].
        int[] rows = {R.id.llyt_info, R.id.llyt_download_history, R.id.llyt_mine_password};
        String[] titles = {"个人信息", "下载记录", "修改密码"};
        SimpleTitleBarView downloadHistoryBar = null;
        for (int i = 0; i < rows.length; i++) {
            page.findViewById(rows[i]).performClick();
            // Each click starts an activity through the application. The test takes that intent
            // off the queue and builds it so the new screen's title bar can be read.
            Activity screen = open(shadowOf(app).getNextStartedActivity());
            SimpleTitleBarView bar = (SimpleTitleBarView) screen.findViewById(R.id.title_bar);
            assertEquals(titles[i], bar.getTitle().toString());
            if (rows[i] == R.id.llyt_download_history) {
                downloadHistoryBar = bar;
            }
        }
        // download history carries a home button back to the personal page
        View home = ((ViewGroup) downloadHistoryBar.getChildAt(0)).getChildAt(0);
        // The home button is reached by position, the first child of the bar's first child, so a
        // change to SimpleTitleBarView's layout moves it. Clicking it must start a screen with
        // PersonalFragment as className.
        home.performClick();
        assertEquals(PersonalFragment.class.getName(), shadowOf(app).getNextStartedActivity().getStringExtra("className"));
    }

    @Test
    public void logoutShowsLoginAndTheServerHearsIt() throws Exception {
        Activity page = open(ContainerActivity.personalPage(app));
        // Read before the click, so the old id can still be sent to the server after logout.
        final String session = GlobalSession.getSessionId();
        page.findViewById(R.id.btn_logout).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginFragment.class.getName(), next.getStringExtra("className"));
        // The default given here is true, so a result of false proves the intent set the extra to
        // false.
        assertEquals(false, next.getBooleanExtra("showTitleBar", true));
        assertNull(User.getCurrentUser(MySQLiteManager.getInstance().getBriteDatabase()));
        // Calls getUserData for user 1001 with the old session directly through Retrofit. The test
        // takes a resultCode of -1 as the server no longer knowing that session.
        until("the server forgets the session", () -> ClientApiProvider.getInstance().getRetrofit().create(ClientApi.class).getUserData(1001, session).toBlocking().single().resultCode == -1);
    }
}
