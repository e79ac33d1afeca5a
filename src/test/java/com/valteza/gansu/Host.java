package com.valteza.gansu;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.valteza.comm.service.SyncTaskService;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.sync.imp.SimpleSyncManager;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.gansu.service.NetListenService;
import com.valteza.standin.StandInServer;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Android's part in the task tests: the stand-in server serving a temporary folder, SyncTaskService
 * ready to be bound, the services the app starts created, and time passing on the main thread.
 */
public class Host extends ExternalResource {
    public final TemporaryFolder files = new TemporaryFolder();
    public StandInServer server;
    static ServiceController<SyncTaskService> syncTaskService;

    @Override
    protected void before() throws Throwable {
        files.create();
        server = StandIn.start(files.getRoot());
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SyncTaskService.class);
        syncTaskService = Robolectric.buildService(SyncTaskService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, SyncTaskService.class), syncTaskService.get().onBind(intent));
    }

    @Override
    protected void after() {
        syncTaskService.destroy();
        server.stop();
        files.delete();
    }

    /** puts the file where the server serves it and gives its URL */
    public String serve(String name, byte[] content) throws Exception {
        Files.write(new File(files.getRoot(), name).toPath(), content);
        return RuntimeEnvironment.getApplication().getString(R.string.host) + "files/" + name;
    }

    /** a service the app started (MyApplication starts its own on launch), now created */
    public static <T extends Service> ServiceController<T> started(Class<T> service) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                return Robolectric.buildService(service, intent).create().startCommand(0, 1);
            }
        }
        throw new AssertionError(service.getSimpleName() + " was not started");
    }

    /** the helper NetListenService gets under "synctask_service" */
    public static SyncTaskHelper syncTaskHelper() {
        return (SyncTaskHelper) started(NetListenService.class).get().getSystemService("synctask_service");
    }

    /** the task's record, null when there is none */
    public static SyncTaskInfo record(SyncTaskHelper helper, String id) {
        for (SyncTaskInfo info : helper.getAllSyncTaskInfo()) {
            if (id.equals(info.id)) {
                return info;
            }
        }
        return null;
    }

    /**
     * waits until the task's record has the state and at least the progress, or for a null state until it is gone;
     * an ended task is waited for until SyncTaskService has also let it go, as it does just after the last record
     */
    public static SyncTaskInfo waitForRecord(final SyncTaskHelper helper, final String id, final SyncTask.State state,
                                             final int progress) throws Exception {
        Until.until(id + " in " + state + " at " + progress, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                SyncTaskInfo info = record(helper, id);
                return state == null ? info == null
                        : info != null && info.state == state.getValue() && info.progress >= progress
                        && (state == SyncTask.State.START || !running(id));
            }
        });
        return record(helper, id);
    }

    private static boolean running(String id) throws Exception {
        Field field = SyncTaskService.class.getDeclaredField("simpleSyncManager");
        field.setAccessible(true);
        for (SyncTaskInfo info : ((SimpleSyncManager) field.get(syncTaskService.get())).getAllSyncTaskInfo()) {
            if (id.equals(info.id)) {
                return true;
            }
        }
        return false;
    }
}
