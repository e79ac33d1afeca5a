package com.valteza.gansu;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import org.robolectric.RuntimeEnvironment;

import com.valteza.gansu.api.ClientApiProvider;
import com.valteza.gansu.api.ProxyHandler;
import com.valteza.gansu.bean.LoginResult;
import com.valteza.gansu.utils.AppHelper;
import com.valteza.gansu.utils.MD5Util;
import com.valteza.standin.StandInServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * Starts the stand-in server (stubs/server) where R.string.host points, serving the given folder.
 */
public final class StandIn {
    private StandIn() {
    }

    public static StandInServer start(File filesDir) throws Exception {
        // the app's classes outlive a test here; its last session renewal is forgotten, as in a new process
        Field renewed = ProxyHandler.class.getDeclaredField("sessionIdChangedTime");
        renewed.setAccessible(true);
        renewed.setLong(null, 0);
        Context context = RuntimeEnvironment.getApplication();
        StandInServer server = new StandInServer(new File("stubs/server/data.json"), filesDir);
        server.start(Uri.parse(context.getString(R.string.host)).getPort());
        return server;
    }

    public static StandInServer start() throws Exception {
        return start(new File("stubs/server/files"));
    }

    /**
     * Logs the account in and remembers it, as LoginFragment does.
     */
    public static LoginResult logIn(String account, String password) {
        LoginResult result = ClientApiProvider.getInstance().getClientApi()
                .login(account, MD5Util.getMD5String(password)).toBlocking().single();
        AppHelper.saveUserData(result, account, password);
        return result;
    }

    /**
     * FileProvider keeps, for the life of the process, the folders it first saw; each test here has
     * storage folders of its own.
     */
    public static void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
