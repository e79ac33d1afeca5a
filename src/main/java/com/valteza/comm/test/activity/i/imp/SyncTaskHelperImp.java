/*
 * Client for SyncTaskService: task commands travel as Messages through the service's Messenger,
 * while task records are read and saved directly through a SimpleSyncTaskInfoRecord. Changes under
 * SyncTaskInfo.CONTENT_URI are passed on to DataSetObservers. A send with no connection queues its
 * Message and starts and binds the service; onServiceConnected then registers the client and
 * flushes the queue.
 */
package com.valteza.comm.test.activity.i.imp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.valteza.comm.service.SyncTaskService;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.sync.imp.SimpleSyncTaskInfoRecord;
import com.valteza.comm.test.activity.i.SyncTaskHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Service "synctask_service": reaches SyncTaskService through its Messenger and reads the task
 * records. The service is started as well as bound, so its tasks go on after the caller unbinds.
 * Requests made before the binding completes wait and are sent once it does.
 */
public class SyncTaskHelperImp implements SyncTaskHelper {
    Context context;
    SimpleSyncTaskInfoRecord record;
    /**
     * Set only while connected; while it is null, sends queue into pending.
     */
    Messenger service;
    /**
     * True from a successful bindService until doUnbindService; while it is true, no second bind
     * is attempted.
     */
    boolean isBound = false;
    // an unbind asked for while requests still wait happens once they are sent
    boolean unbindWhenSent = false;
    List<Message> pending = new ArrayList<Message>();
    DataSetObservable dataSetObservable = new DataSetObservable();
    ContentObserver recordObserver;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = new Messenger(binder);
            // Registration is sent first, so the service knows this client before any queued
            // command arrives.
            send(Message.obtain(null, SyncTaskService.MSG_REGISTER_CLIENT));
            // Copied and cleared before the loop because a failing send adds its message back to
            // pending while the loop runs.
            List<Message> messages = new ArrayList<Message>(pending);
            pending.clear();
            for (Message message : messages) {
                send(message);
            }
            // Runs the unbind that doUnbindService put off; pending is empty at this point unless
            // a send failed again, in which case the flag is simply set once more.
            if (unbindWhenSent) {
                unbindWhenSent = false;
                doUnbindService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // isBound stays true, so later sends only queue and wait for the next
            // onServiceConnected.
            service = null;
        }
    };

    public SyncTaskHelperImp(Context context) {
        this.context = context;
        this.record = new SimpleSyncTaskInfoRecord(context);
    }

    @Override
    public void deleteTask(SyncTaskInfo syncTaskInfo) {
        send(Message.obtain(null, SyncTaskService.MSG_DELETE_TASK, syncTaskInfo));
    }

    @Override
    public void startTask(SyncTaskInfo syncTaskInfo) {
        send(Message.obtain(null, SyncTaskService.MSG_START_TASK, syncTaskInfo));
    }

    @Override
    public void stopTask(SyncTaskInfo syncTaskInfo) {
        send(Message.obtain(null, SyncTaskService.MSG_STOP_TASK, syncTaskInfo));
    }

    @Override
    public SyncTaskInfo getSyncTaskInfo(int taskId) {
        // Record reads and writes go straight to SimpleSyncTaskInfoRecord and need no binding.
        return record.query(taskId);
    }

    @Override
    public List<SyncTaskInfo> getAllSyncTaskInfo() {
        return record.getAll();
    }

    @Override
    public int addSyncTaskInfo(SyncTaskInfo syncTaskInfo) {
        return record.save(syncTaskInfo);
    }

    @Override
    public void registerDownloadObserver(DataSetObserver observer) {
        // One ContentObserver, created on the first registration, serves all DataSetObservers; it
        // runs on the main looper and forwards each change to every registered observer.
        if (recordObserver == null) {
            recordObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    dataSetObservable.notifyChanged();
                }
            };
            registerDownloadObserver(recordObserver);
        }
        // DataSetObservable throws IllegalStateException when the same observer is registered
        // twice.
        dataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDownloadObserver(DataSetObserver observer) {
        dataSetObservable.unregisterObserver(observer);
    }

    @Override
    public void registerDownloadObserver(ContentObserver observer) {
        // true also reports changes under descendant URIs of CONTENT_URI.
        context.getContentResolver().registerContentObserver(SyncTaskInfo.CONTENT_URI, true, observer);
    }

    @Override
    public void unregisterDownloadObserver(ContentObserver observer) {
        context.getContentResolver().unregisterContentObserver(observer);
    }

    private void send(Message message) {
        if (service == null) {
            pending.add(message);
            doBindService();
            return;
        }
        try {
            service.send(message);
        } catch (RemoteException e) {
            // The message goes back to pending, to be sent by the next onServiceConnected;
            // doBindService binds again only if isBound is false.
            e.printStackTrace();
            service = null;
            pending.add(message);
            doBindService();
        }
    }

    private void doBindService() {
        if (!isBound) {
            Intent intent = new Intent(context, SyncTaskService.class);
            context.startService(intent);
            // isBound takes bindService's result, so a bind that fails leaves it false and the
            // next send tries again.
            isBound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    public void doUnbindService() {
        // Unbinding now would leave the queued messages with no connection to reach the service.
        if (isBound && !pending.isEmpty()) {
            unbindWhenSent = true;
        } else if (isBound) {
            context.unbindService(connection);
            isBound = false;
            service = null;
        }
    }

    /**
     * Drops the shared ContentObserver and every DataSetObserver, then closes the record.
     */
    public void onDestroy() {
        if (recordObserver != null) {
            unregisterDownloadObserver(recordObserver);
            recordObserver = null;
        }
        dataSetObservable.unregisterAll();
        record.close();
    }
}
