/*
 * Checks the session handling that ClientApi calls get through ProxyHandler. After the server
 * drops sessions, a call still succeeds with a new session id obtained without the user. A second
 * call on the old id keeps that renewal, and renewal uses the last saved password. A login from
 * elsewhere returns -2 and leads to the login screen. When renewal is impossible,
 * SessionIdInvalidException is thrown and the user is sent to log in. Each test starts the server
 * and logs in zhangsan first.
 */
package com.valteza.gansu.api;

import android.app.Application;
import android.os.Looper;

import com.valteza.gansu.StandIn;
import com.valteza.gansu.activity.LoginActivity;
import com.valteza.gansu.api.exception.SessionIdInvalidException;
import com.valteza.gansu.bean.LoginResult;
import com.valteza.gansu.bean.PersonalInfoResult;
import com.valteza.gansu.db.MySQLiteManager;
import com.valteza.gansu.db.User;
import com.valteza.gansu.utils.MD5Util;
import com.valteza.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The session upkeep every ClientApi call gets through ProxyHandler.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyHandlerTest {
    StandInServer server;
    ClientApi api;
    int userId;

    @Before
    public void logIn() throws Exception {
        server = StandIn.start();
        api = ClientApiProvider.getInstance().getClientApi();
        LoginResult result = StandIn.logIn("zhangsan", "123456");
        userId = Integer.parseInt(result.userId);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reads the session id from GlobalSession on every call, so it sees any renewal made by an
     * earlier call.
     */
    PersonalInfoResult getUserData() {
        return api.getUserData(userId, GlobalSession.getSessionId()).toBlocking().single();
    }

    /**
     * Idles so posted work runs, then expects LoginActivity started and no current user left in
     * the database.
     */
    void assertLoginScreenShown() {
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(User.getCurrentUser(MySQLiteManager.getInstance().getBriteDatabase()));
    }

    @Test
    public void droppedSessionIsRenewedWithoutTheUser() {
        String before = GlobalSession.getSessionId();
        server.dropSessions();
        assertEquals(0, getUserData().resultCode);
        assertNotEquals(before, GlobalSession.getSessionId());
    }

    @Test
    public void secondCallOnTheSameExpiredSessionKeepsTheFirstRenewal() throws Exception {
        String expired = GlobalSession.getSessionId();
        server.dropSessions();
        assertEquals(0, getUserData().resultCode);
        String renewed = GlobalSession.getSessionId();
        // After a short real-time gap, the expired id is passed explicitly; the call must succeed
        // without replacing the renewed id.
        Thread.sleep(100);
        assertEquals(0, api.getUserData(userId, expired).toBlocking().single().resultCode);
        assertEquals(renewed, GlobalSession.getSessionId());
    }

    @Test
    public void renewalUsesThePasswordOfTheLastLogin() {
        // The server now accepts only the new password, so the renewal succeeds only if it uses
        // the password saved by the latest logIn.
        server.account("zhangsan").password = MD5Util.getMD5String("changed elsewhere");
        StandIn.logIn("zhangsan", "changed elsewhere");
        server.dropSessions();
        assertEquals(0, getUserData().resultCode);
    }

    @Test
    public void loginElsewhereSendsTheUserBackToLogin() {
        // another device logs in with the same account
        ClientApiProvider.getInstance().getRetrofit().create(ClientApi.class)
                .login("zhangsan", MD5Util.getMD5String("123456")).toBlocking().single();
        // -2 is the result this account's call gets once the other login has replaced its session,
        // and no renewal is attempted.
        assertEquals(-2, getUserData().resultCode);
        assertLoginScreenShown();
    }

    @Test
    public void sessionThatCannotBeRenewedEndsInLogin() {
        // The session is gone and the saved password no longer matches, so the silent re-login
        // fails too.
        server.dropSessions();
        server.account("zhangsan").password = MD5Util.getMD5String("changed elsewhere");
        try {
            getUserData();
            fail("the call should fail");
        } catch (SessionIdInvalidException expected) {
        }
        assertLoginScreenShown();
    }
}
