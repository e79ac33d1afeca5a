/*
 * Checks the login form of LoginActivity against the server. The seeded account finishes the
 * activity, opens ContainerActivity on PersonalFragment, and stores user 1001 with name and typed
 * password. An empty field is refused by toast, and a wrong password toasts without storing a
 * user. A stopped server yields the networkErr toast. login() types both fields, clicks the button
 * and idles.
 */
package com.valteza.gansu.fragment;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.valteza.gansu.R;
import com.valteza.gansu.StandIn;
import com.valteza.gansu.activity.ContainerActivity;
import com.valteza.gansu.activity.LoginActivity;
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
import org.robolectric.shadows.ShadowToast;


import static com.valteza.gansu.Until.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {
    StandInServer server;
    LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server, started before the activity; tearDown stops it.
        server = StandIn.start();
        activity = Robolectric.setupActivity(LoginActivity.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void login(String account, String password) {
        ((EditText) activity.findViewById(R.id.et_account)).setText(account);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        // Runs the click's main-thread work at once, so the empty-field toasts can be read right
        // away without until.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void seededAccountLogsInAndIsRemembered() throws Exception {
        login("zhangsan", "123456");
        final Application app = RuntimeEnvironment.getApplication();
        until("the personal page", () -> activity.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PersonalFragment.class.getName(), next.getStringExtra("className"));
        User user = User.getCurrentUser(MySQLiteManager.getInstance().getBriteDatabase());
        assertEquals(1001, user.userId());
        assertEquals("张三", user.name());
        // The stored password is the typed text, not the hash sent over the wire.
        assertEquals("123456", user.passWord());
    }

    @Test
    public void emptyFieldsAndWrongPasswordAreRefused() throws Exception {
        // Each field is left empty in turn while the other is filled, so each toast belongs to
        // exactly one check.
        login("zhangsan", "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        login("", "123456");
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());

        login("zhangsan", "wrong");
        // This refusal needs a server round trip, so the test polls instead of reading the toast
        // at once.
        until("the refusal", () -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertNull(User.getCurrentUser(MySQLiteManager.getInstance().getBriteDatabase()));
    }

    @Test
    public void unreachableServerIsTold() throws Exception {
        // Stopped before the click, so the login request cannot connect.
        server.stop();
        login("zhangsan", "123456");
        until("the network error", () -> activity.getString(R.string.networkErr).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }
}
