/*
 * Sets up the app process at start. onCreate keeps the Application in a static field, then runs
 * init. init prepares the shared communication code, a config object that builds storage paths
 * from string resources, the API provider and the database manager, and finally starts the
 * notification and network-listening services. The config's paths nest: the home folder lies under
 * external storage, the cache and download folders under home, attachments under cache, and
 * courseware under the per-user download folder.
 */
package com.valteza.gansu;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import com.valteza.comm.service.NotificationService;
import com.valteza.comm.test.BaseCommInit;
import com.valteza.gansu.api.ClientApiProvider;
import com.valteza.gansu.db.MySQLiteManager;
import com.valteza.gansu.db.User;
import com.valteza.gansu.service.NetListenService;
import com.valteza.gansu.utils.ValtezaConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MyApplication extends Application {

    public static Application application;

    @Override
    public void onCreate() {
        super.onCreate();

        // On API 28 and later, the hidden-API warning flag is set by reflection before any other
        // setup runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            //Android P 以后反射api使用问题
            disableAPIDialog();
        }
        // Stored before init, so the static reference is already set when init's steps run.
        application = this;
        init(this);
    }

    private void init(Application context) {
        new BaseCommInit().init(context);

        new ValtezaConfig() {
            @Override
            public String getString(int resId) {
                return context.getString(resId);
            }

            @Override
            public String getDatabaseDir() {
                return null;
            }

            @Override
            public String getHost() {
                return getString(R.string.host);
            }

            @Override
            public String getHomePath() {
                // Each non-empty path method returns an absolute path ending in a separator, so
                // callers can append a file or folder name directly.
                String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
                File home = new File(sdcard + getString(R.string.path_home));
                return home.getAbsolutePath() + File.separator;

            }

            @Override
            public String getDownloadPath() {
                // Reads the current user through MySQLiteManager, which init constructs only after
                // this config. With no user, the id segment is -1. For user 7 the result is the
                // home path plus path_download plus "/7/".
                User currentUser = User.getCurrentUser(MySQLiteManager.getInstance().getBriteDatabase());
                int userId = currentUser == null ? -1 : (int) currentUser.userId();
                File directory = new File(getHomePath() + getString(R.string.path_download));
                return directory.getAbsolutePath() + File.separator+userId+File.separator;
            }

            @Override
            public String getCachePath() {
                File directory = new File(getHomePath() + getString(R.string.path_cache));
                return directory.getAbsolutePath() + File.separator;
            }

            @Override
            public String getAttachmentPath() {
                File file = new File(getCachePath() + getString(R.string.path_attachment));
                return file.getAbsolutePath() + File.separator;
            }

            @Override
            public String getResourceDownloadPath() {
                return "";
            }

            @Override
            public String getBookDownloadPath() {
                return "";
            }

            @Override
            public String getCoursewareDownloadPath() {
                File directory = new File(getDownloadPath() + getString(R.string.path_courseware));
                return directory.getAbsolutePath() + File.separator;
            }
        };

        //ClientApiProvider初始化
        new ClientApiProvider(context);
        // Constructed after the API provider and before the services start, so the database
        // manager exists by the time either service is launched.
        new MySQLiteManager(context);

        context.startService(new Intent(context, NotificationService.class));

        //检测网络服务
        startService(new Intent(this, NetListenService.class));

    }

    private void disableAPIDialog() {
        try {
            // Looks up ActivityThread's current instance and its mHiddenApiWarningShown field,
            // then sets the field to true. Any reflection failure is only printed, so startup
            // carries on.
            Class clazz = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = clazz.getDeclaredMethod("currentActivityThread");
            currentActivityThread.setAccessible(true);
            Object activityThread = currentActivityThread.invoke(null);
            Field mHiddenApiWarningShown = clazz.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
