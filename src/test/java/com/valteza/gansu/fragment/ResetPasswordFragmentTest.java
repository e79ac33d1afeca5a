/*
 * Tests the change-password screen, opened in ContainerActivity after logging into a freshly
 * started server. submit fills the old, new and repeated password fields, clicks submit and runs
 * the main looper. Checks made on the device therefore give their toast at once, while awaitToast
 * waits for toasts that follow a server reply. serverPassword reads what the server holds for the
 * account, and the test compares it with the MD5 of the expected password.
 */
package com.valteza.gansu.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.valteza.gansu.R;
import com.valteza.gansu.StandIn;
import com.valteza.gansu.activity.ContainerActivity;
import com.valteza.gansu.db.MySQLiteManager;
import com.valteza.gansu.db.User;
import com.valteza.gansu.utils.MD5Util;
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
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordFragmentTest {
    StandInServer server;
    Activity activity;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        StandIn.logIn("zhangsan", "123456");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class);
        intent.putExtra("className", ResetPasswordFragment.class.getName());
        activity = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void submit(String old, String password, String repeat) {
        ((EditText) activity.findViewById(R.id.et_old_password)).setText(old);
        ((EditText) activity.findViewById(R.id.et_new_password)).setText(password);
        ((EditText) activity.findViewById(R.id.et_repeat_password)).setText(repeat);
        activity.findViewById(R.id.btn_submit).performClick();
        // Idling the main looper runs whatever the click posted, so the empty-field and mismatch
        // toasts can be asserted straight after submit.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void awaitToast(final String text) throws Exception {
        until(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    String serverPassword() {
        return server.account("zhangsan").password;
    }

    @Test
    public void passwordChangesOnlyWithTheRightOldOne() throws Exception {
        // Empty and mismatched new passwords are asserted without waiting, so they are rejected
        // before any request is made. A wrong old password needs a server reply, and it leaves the
        // server's hash at the old value.
        submit("123456", "", "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        submit("123456", "abc", "abd");
        assertEquals("两次输入的新密码不一致", ShadowToast.getTextOfLatestToast());

        submit("wrong", "abc", "abc");
        awaitToast("原密码错误");
        assertEquals(MD5Util.getMD5String("123456"), serverPassword());

        // Only the right old password changes the server's hash, and the user stored on the device
        // then holds the new password in plain text.
        submit("123456", "abc", "abc");
        awaitToast("密码修改成功");
        assertEquals(MD5Util.getMD5String("abc"), serverPassword());
        // the stored password follows, for the automatic re-login
        assertEquals("abc", User.getCurrentUser(MySQLiteManager.getInstance().getBriteDatabase()).passWord());
    }
}
