package com.valteza.gansu;

import android.content.Context;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.valteza.standin.StandInServer;

import java.io.File;
import java.io.IOException;

/**
 * Starts the stand-in server (stubs/server) where R.string.host points, serving the given folder.
 */
public final class StandIn {
    private StandIn() {
    }

    public static StandInServer start(File filesDir) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        StandInServer server = new StandInServer(new File("stubs/server/data.json"), filesDir);
        server.start(Uri.parse(context.getString(R.string.host)).getPort());
        return server;
    }

    public static StandInServer start() throws IOException {
        return start(new File("stubs/server/files"));
    }
}
