/*
 * Bundles per-activity helper objects behind string service names and forwards the host Activity's
 * lifecycle callbacks to them. getSystemService is the single entry point. Most names lazily
 * create one helper bound to the activity and keep it in a field, while the bitmap cache, audio
 * capture and object cache names return process-wide singletons. The host must forward onCreate,
 * onPause, onDestroy and onActivityResult so that helpers are unbound, released and given results,
 * and services can only be requested once the activity has a base context. After onDestroy the
 * fields are cleared, so a later request builds a fresh helper.
 */
package com.valteza.comm.test.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import com.valteza.comm.test.activity.i.AudioPlay;
import com.valteza.comm.test.activity.i.ContextThreadLocal;
import com.valteza.comm.test.activity.i.DialogFragmentProxy;
import com.valteza.comm.test.activity.i.FragmentContainer;
import com.valteza.comm.test.activity.i.Progress;
import com.valteza.comm.test.activity.i.Skin;
import com.valteza.comm.test.activity.i.imp.AudioCaptureManagerImp;
import com.valteza.comm.test.activity.i.imp.AudioPlayImp;
import com.valteza.comm.test.activity.i.imp.BitmapCacheImp;
import com.valteza.comm.test.activity.i.imp.CameraImp;
import com.valteza.comm.test.activity.i.imp.DialogFragmentProxyImpl;
import com.valteza.comm.test.activity.i.imp.DownloadImp;
import com.valteza.comm.test.activity.i.imp.FileOpenerImp;
import com.valteza.comm.test.activity.i.imp.FragmentContainerImpl;
import com.valteza.comm.test.activity.i.imp.ObjectCacheImp;
import com.valteza.comm.test.activity.i.imp.ProgressImpl;
import com.valteza.comm.test.activity.i.imp.SkinImp;
import com.valteza.comm.test.activity.i.imp.SyncTaskHelperImp;
import com.valteza.comm.test.activity.i.imp.TitleBarImp;

public class ProxyActivity {

    Activity activity;
    /**
     * Each helper field stays null until its service is first requested, which is why every
     * lifecycle method checks for null before calling into it.
     */
    DownloadImp downloadImp;
    AudioPlay audioPlay;
    CameraImp cameraImp;
    SkinImp skinImp;
    SyncTaskHelperImp syncTaskHelper;
    FileOpenerImp fileOpenerImp;
    TitleBarImp titleBar;
    Progress progress;
    FragmentContainer fragmentContainer;
    DialogFragmentProxy dialogFragmentProxy;


    public ProxyActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Fetching the title bar service creates the helper if needed and then initializes it each
     * time the view is attached to a window.
     */
    public void onAttachedToWindow() {
        ((TitleBarImp) getSystemService("titlebar_service")).init();
    }

    public void onCreate(Bundle savedInstanceState) {
        // Stores the activity in ContextThreadLocal at creation, before any helper is requested.
        ContextThreadLocal.putContext(activity);
    }

    public void onStart() {

    }

    public void onResume() {

    }

    /**
     * Only helpers that were actually created are unbound. The instances stay in their fields, so
     * getSystemService returns the same objects if the activity comes back.
     */
    public void onPause() {
        if (downloadImp != null) {
            downloadImp.doUnbindService();
        }
        if (syncTaskHelper != null) {
            syncTaskHelper.doUnbindService();
        }
        if (fileOpenerImp != null) {
            fileOpenerImp.doUnbindService();
        }
    }


    public void onStop() {

    }

    /**
     * Releases the helpers that hold resources and clears every field, so any service requested
     * after this point is rebuilt from scratch. The camera and file opener are dropped without a
     * teardown call.
     */
    public void onDestroy() {
        if (downloadImp != null) {
            downloadImp.onDestroy();
        }
        downloadImp = null;
        if (audioPlay != null) {
            // Stopping first tells any pending stop listener that playback ended, before the
            // players are released.
            audioPlay.stop(null);
            ((AudioPlayImp) audioPlay).onDestroy();
        }
        audioPlay = null;
        cameraImp = null;
        if (skinImp != null) {
            skinImp.onDestroy();
        }
        if (syncTaskHelper != null) {
            syncTaskHelper.onDestroy();
        }
        syncTaskHelper = null;
        skinImp = null;
        fileOpenerImp = null;
        titleBar = null;
        progress = null;
        fragmentContainer = null;
        dialogFragmentProxy = null;
    }

    public Resources getResources() {
        // Resources come from the skin helper's context, not the activity's own, and the skin
        // helper is created here if needed. If that context is null the caller gets null, so
        // callers must handle a missing result.
        Skin skin = (Skin) getSystemService("skin_service");
        return skin.getContext() != null ? skin.getContext().getResources() : null;
    }

    public Object getSystemService(String name) {
        // Android attaches the base context before onCreate, so a null base context means the
        // activity is not ready and every service lookup fails fast.
        if (activity.getBaseContext() == null) {
            throw new IllegalStateException(
                    "System services not available to Activities before onCreate()");
        }
        if ("download_service".equals(name)) {
            if (downloadImp == null) {
                downloadImp = new DownloadImp(activity);
            }
            return downloadImp;
        } else if ("bitmapcache_service".equals(name)) {
            // These three names return shared singletons, so they are not stored here and are not
            // released in onDestroy.
            return BitmapCacheImp.getInstance();
        } else if ("audiocapture_service".equals(name)) {
            return AudioCaptureManagerImp.getInstance();
        } else if ("objectcache_service".equals(name)) {
            return ObjectCacheImp.getInstance();
        } else if ("audioplay_service".equals(name)) {
            if (audioPlay == null) {
                audioPlay = new AudioPlayImp(activity);
            }
            return audioPlay;
        } else if ("camera_service".equals(name)) {
            if (cameraImp == null) {
                cameraImp = new CameraImp(activity);
            }
            return cameraImp;
        } else if ("skin_service".equals(name)) {
            if (skinImp == null) {
                // The skin helper is subclassed so that a skin change recreates the activity.
                // recreate() exists only from API 11, so on older releases onChanged does nothing.
                skinImp = new SkinImp(activity) {
                    @Override
                    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                    public void onChanged() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            ProxyActivity.this.activity.recreate();
                        }
                    }
                };
            }
            return skinImp;
        } else if ("synctask_service".equals(name)) {
            if (syncTaskHelper == null) {
                syncTaskHelper = new SyncTaskHelperImp(activity);
            }
            return syncTaskHelper;
        } else if ("fileopener_service".equals(name)) {
            if (fileOpenerImp == null) {
                fileOpenerImp = new FileOpenerImp(activity);
            }
            return fileOpenerImp;
        } else if ("titlebar_service".equals(name)) {
            if (titleBar == null) {
                titleBar = new TitleBarImp(activity);
            }
            return titleBar;
        } else if ("progress_service".equals(name)) {
            if (progress == null) {
                progress = new ProgressImpl(activity);
            }
            return progress;
        } else if ("fragmentcontainer_service".equals(name)) {
            if (fragmentContainer == null) {
                fragmentContainer = new FragmentContainerImpl(activity);
            }
            return fragmentContainer;
        } else if ("dialogfragmentproxy_service".equals(name)) {
            if (dialogFragmentProxy == null) {
                dialogFragmentProxy = new DialogFragmentProxyImpl(activity);
            }
            return dialogFragmentProxy;
        }
        // Unknown names, including misspellings, return null rather than throwing.
        return null;
    }

    /**
     * Only the camera consumes activity results. If it was never requested, the result is
     * discarded.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (cameraImp != null) {
            cameraImp.onActivityResult(requestCode, resultCode, data);
        }
    }
}
