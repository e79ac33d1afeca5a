/*
 * Static helpers shared by the app: date and file-size formatting, a progress dialog, storing the
 * logged-in user, returning to the login screen, an empty-data view, and queueing sync tasks. The
 * sync helpers take a SyncTaskHelper from the caller and tag each task with a TaskInfo type, which
 * autoSubmitStudyRecord later reads back to pick out study-record uploads. saveUserData writes to
 * the User table through BriteDatabase and updates GlobalSession in the same pass.
 */
package com.valteza.gansu.utils;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.sync.imp.synctask.paramBean.DownloadParamBean;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.comm.test.bean.synctask.TaskInfo;
import com.valteza.comm.util.StringUtils;
import com.valteza.gansu.MyApplication;
import com.valteza.gansu.ParamBean.MyTaskType;
import com.valteza.gansu.R;
import com.valteza.gansu.activity.LoginActivity;
import com.valteza.gansu.api.GlobalSession;
import com.valteza.gansu.bean.LoginResult;
import com.valteza.gansu.db.MySQLiteManager;
import com.valteza.gansu.db.User;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AppHelper {
    public static final String DATE_PATTERN_1 = "yyyy.MM.dd";
    /**
     * The default pattern has two spaces between date and time.
     */
    public static final String DATE_PATTERN_DEFAULT = "yyyy.MM.dd  HH:mm";

    public static String dateFormat(long time) {
        return dateFormat(DATE_PATTERN_DEFAULT, time);
    }

    public static String dateFormat(String pattern, long time) {
        // A new formatter is built on each call, using the default locale and time zone.
        SimpleDateFormat df = new SimpleDateFormat(pattern);
        return df.format(new Date(time));
    }

    /**
     * Binary units with at most one decimal and trailing zeros dropped, e.g. 1536 gives "1.5KB",
     * 2048 gives "2KB", 1023 gives "1023B"; sizes from 1073741824 up get the suffix "G".
     */
    public static String formatFileSize(long size) {
        DecimalFormat df = new DecimalFormat("0.#");
        String fileSizeString;
        if (size < 1024) {
            fileSizeString = df.format((double) size) + "B";
        } else if (size < 1048576) {
            fileSizeString = df.format((double) size / 1024.0) + "KB";
        } else if (size < 1073741824) {
            fileSizeString = df.format((double) size / 1048576.0) + "MB";
        } else {
            fileSizeString = df.format((double) size / (1024.0 * 1024 * 1024)) + "G";
        }
        return fileSizeString;
    }

    // 对话框
    public static ProgressDialog getProgressDialog(Context context, final boolean isCancelable) {
        // Cancelability is reapplied after super.show() on every show, so an earlier setCancelable
        // call on this dialog is replaced by isCancelable each time it appears.
        ProgressDialog progressdialog = new ProgressDialog(context) {
            public void show() {
                super.show();
                setCancelable(isCancelable);
            }
        };
        return progressdialog;
    }

    /**
     * 保存用户信息
     **/
    public static void saveUserData(LoginResult loginResult, String account, String password) {
        BriteDatabase briteDatabase = MySQLiteManager.getInstance().getBriteDatabase();
        // Only a successful login (resultCode 0) is stored; anything else leaves both the database
        // and the session untouched.
        if (loginResult != null && loginResult.resultCode == 0) {
            // Throws NumberFormatException if the server's userId is not numeric.
            long userId = Long.parseLong(loginResult.userId);
            // The global session id is updated before the database write, so it changes even if
            // the write later fails.
            GlobalSession.updateSessionId(loginResult.sessionId);
            String sessionId = loginResult.sessionId;
            // Null name and picture URL are stored as empty strings.
            String name = loginResult.realName == null ? "" : loginResult.realName;
            String picUrl = loginResult.picUrl == null ? "" : loginResult.picUrl;
            int studiedCourses = loginResult.totalStudiedCourse;
            int studingCourses = loginResult.totalStudingCourse;
            int totalCourses = loginResult.totalCourses;
            Cursor cur = briteDatabase.query("SELECT * FROM User WHERE userId = ?", String.valueOf(loginResult.userId));
            if (cur == null || !cur.moveToFirst()) {
                if (cur != null) {
                    cur.close();
                }
                // A new row gets the same timestamp for both of its date arguments.
                long date = new Date().getTime();
                briteDatabase.insert("User", User.createUser(userId, sessionId, account, password, true, picUrl, name, studiedCourses, studingCourses, totalCourses, date, date));
            } else {
                // An existing row is overwritten with the new login data, marked active again, and
                // only update_date is refreshed.
                ContentValues contentValues = new ContentValues();
                contentValues.put("userId", userId);
                contentValues.put("sessionId", sessionId);
                contentValues.put("userName", account);
                contentValues.put("passWord", password);
                contentValues.put("name", name);
                contentValues.put("picUrl", picUrl);
                contentValues.put("totalStudiedCourse", studiedCourses);
                contentValues.put("totalStudyingCourse", studingCourses);
                contentValues.put("totalCourses", totalCourses);
                contentValues.put("activate", true);
                contentValues.put("update_date", new Date().getTime());
                briteDatabase.update("User", contentValues, "userId = ?", String.valueOf(userId));
                if (cur != null) {
                    cur.close();
                }
            }
        }
    }

    // 跳转至用户登录
    public static void toLogin() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread via the Handler, so toLogin can be called from any
                // thread; FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the
                // application context, not an activity, and CLEAR_TOP drops activities above an
                // existing LoginActivity.
                Intent intent = new Intent(MyApplication.application, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                MyApplication.application.startActivity(intent);
            }
        });
    }

    /**
     * 获取空数据view
     **/
    public static View getNullDataView(Context context) {
        // -1 and an empty string leave the layout's own icon and text in place.
        return getNullDataView(context, -1, "");
    }

    public static View getNullDataView(Context context, int image, String contentString) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_data_null, null);
        // Only positive values are applied as image resources; zero or negative keeps the layout's
        // default icon.
        if (view != null && image > 0) {
            ((ImageView) view.findViewById(R.id.iv_icon)).setImageResource(image);
        }
        if (view != null && !StringUtils.isEmpty(contentString)) {
            ((TextView) view.findViewById(R.id.tv_content)).setText(contentString);
        }
        return view;
    }

    /**
     * 自动上传学习记录
     **/
    public static void autoSubmitStudyRecord(SyncTaskHelper syncTaskHelper) {
        // A null helper makes this a no-op.
        if (syncTaskHelper != null) {
            List<SyncTaskInfo> list = new ArrayList<SyncTaskInfo>();
            List<SyncTaskInfo> removeList = new ArrayList<>();
            // Sorts study-record tasks into finished ones (progress 100 or more) to delete and
            // unfinished ones to restart; other task types are ignored.
            for (SyncTaskInfo syncTaskInfo : syncTaskHelper.getAllSyncTaskInfo()) {
                try {
                    TaskInfo taskInfo = TaskInfo.parse(syncTaskInfo);
                    if (taskInfo.taskType == MyTaskType.TYPE_STUDY_RECORD) {
                        if (syncTaskInfo.progress >= 100) {
                            removeList.add(syncTaskInfo);
                        } else {
                            list.add(syncTaskInfo);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Deletes and starts run after the scan, keeping changes out of the iteration over
            // getAllSyncTaskInfo(); all deletes happen before any start.
            for (SyncTaskInfo syncTaskInfo : removeList) syncTaskHelper.deleteTask(syncTaskInfo);
            for (SyncTaskInfo syncTaskInfo : list) syncTaskHelper.startTask(syncTaskInfo);
        }
    }

    public static SyncTaskInfo downloadAPP(SyncTaskHelper syncTaskHelper, String name, String path, String saveFullName) {
        File pathFile = new File(saveFullName);
        // Any earlier file at the target path is removed first, even when no helper is given and
        // nothing is downloaded.
        pathFile.delete();
        if (syncTaskHelper != null) {
            SyncTaskInfo syncTaskInfo = new SyncTaskInfo();

            TaskInfo taskInfo = new TaskInfo();
            // With fixed id -1 and user -1, every app download gets the same TaskInfo, so its
            // toString() gives the same sync task id each time.
            taskInfo.id = -1;
            taskInfo.taskType = MyTaskType.TYPE_APP;
            taskInfo.userId = -1;
            syncTaskInfo.id = taskInfo.toString();
            syncTaskInfo.name = name;
            syncTaskInfo.state = SyncTask.State.INVALID.getValue();
            DownloadParamBean downloadParamBean = new DownloadParamBean(path, saveFullName);
            syncTaskInfo.setParamBean(downloadParamBean);
            syncTaskHelper.startTask(syncTaskInfo);
            return syncTaskInfo;
        }
        // Null tells the caller that no download was queued.
        return null;
    }
}
