/*
 * Runs ReplaceIPHttpHelper against a local HTTP server started for each test. It checks that GET
 * and POST calls map JSON to objects while the host's resolved address is saved in
 * SharedPreferences under the host name. setUp reads the base URL from the host string resource,
 * resolves its host once with InetAddress to know which address to expect, and builds the helper
 * over a disc cache in the app's cache directory; tearDown stops the server.
 */
package com.valteza.comm.net.imp;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.valteza.comm.cache.imp.SimpleDiscCache;
import com.valteza.gansu.R;
import com.valteza.gansu.StandIn;
import com.valteza.gansu.utils.MD5Util;
import com.valteza.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ReplaceIPHttpHelperTest {

    static class Login {
        int resultCode;
        String realName;
        String picUrl;
    }

    static class Score {
        String name;
        int[] points;
    }

    StandInServer server;
    String url;
    String hostName;
    String resolved;
    SharedPreferences saved;
    ReplaceIPHttpHelper helper;
    final Map<String, Object> account = new HashMap<String, Object>();

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        url = app.getString(R.string.host);
        hostName = Uri.parse(url).getHost();
        resolved = InetAddress.getByName(hostName).getHostAddress();
        // The preferences file is named after the helper class's toString, and the assertions read
        // it to see which address the helper kept.
        saved = app.getSharedPreferences(ReplaceIPHttpHelper.class.toString(), Context.MODE_PRIVATE);
        helper = new ReplaceIPHttpHelper(new SimpleDiscCache<String>(app.getCacheDir()), app);
        account.put("account", "zhangsan");
        // The password is sent as MD5Util's digest of it; both entries fill the {account} and
        // {password} placeholders of the login URL.
        account.put("password", MD5Util.getMD5String("123456"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    Login login() {
        return helper.getForObjectNoCache(url + "login?account={account}&password={password}", Login.class, account);
    }

    @Test
    public void getsJsonThroughTheResolvedAddressAndKeepsIt() {
        Login login = login();
        assertEquals(0, login.resultCode);
        assertEquals("张三", login.realName);
        // the server builds picUrl from the address it was reached at
        assertEquals("http://" + resolved + ":" + Uri.parse(url).getPort() + "/files/face1.png", login.picUrl);
        assertEquals(resolved, saved.getString(hostName, null));

        // A path the server has no file for is expected to give null instead of throwing.
        assertNull(helper.getForObjectNoCache(url + "files/none.json", Login.class, null));
    }

    @Test
    public void postsJson() {
        Score score = new Score();
        score.name = "李四";
        score.points = new int[]{90, 85};
        // The Score goes out as the JSON body and is expected back with the same name text and
        // point array, showing that non-ASCII text and arrays survive the round trip.
        Score answer = helper.postForObjectNoCache(url + "echo", score, Score.class, null);
        assertEquals("李四", answer.name);
        assertArrayEquals(new int[]{90, 85}, answer.points);
        assertEquals(resolved, saved.getString(hostName, null));
    }

    @Test
    public void aSavedAddressThatFailsIsReplacedByAFreshLookup() {
        // an address saved earlier that can no longer be used (an IPv6 form a URL can't hold bare)
        saved.edit().putString(hostName, "0:0:0:0:0:0:0:1").commit();
        // The login must still succeed, and the bad saved entry must be overwritten by the freshly
        // resolved address.
        assertEquals(0, login().resultCode);
        assertEquals(resolved, saved.getString(hostName, null));
    }
}
