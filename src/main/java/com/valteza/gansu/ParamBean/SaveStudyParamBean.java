/*
 * Holds a study-time report (class, course, guid, time and user id) as strings in the inherited
 * param map. It turns the report into a sync task that posts it through the client API's
 * saveStudyLastTime. A reply with result code 0 records an ok flag in the same map and reports
 * progress 100, so later runs of the task skip the request. The task has nothing to stop or
 * delete.
 */
package com.valteza.gansu.ParamBean;

import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.imp.synctask.ParamBean;
import com.valteza.comm.sync.imp.synctask.SimpleSyncTask;
import com.valteza.gansu.api.ClientApiProvider;
import com.valteza.gansu.api.GlobalSession;
import com.valteza.gansu.bean.Result;

import rx.Observer;

public class SaveStudyParamBean extends ParamBean {


    /**
     * Keys into the param map; numbers are stored as decimal strings.
     */
    private static String CLASSID="classId";
    private static String COURSEID="courseId";
    private static String GUID="guid";
    private static String TIME="time";
    private static String USERID="userId";
    private static String OK="ok";

    public SaveStudyParamBean() {
    }

    public SaveStudyParamBean(int classId, int courseId, String guid, int time, int userId) {
        setClassId(classId);
        setCourseId(courseId);
        setGuid(guid);
        setTime(time);
        setUserId(userId);
    }

    public void setClassId(int classId) {
        param.put(CLASSID, String.valueOf(classId));
    }

    /**
     * Missing or empty numeric values read as -1; non-numeric text makes Integer.valueOf throw.
     */
    public int getClassId() {
        String classId = param.get(CLASSID);
        if (classId == null || "".equals(classId)) return -1;
        return Integer.valueOf(classId);
    }

    public void setCourseId(int courseId) {
        param.put(COURSEID, String.valueOf(courseId));
    }

    public int getCourseId() {
        String courseId = param.get(COURSEID);
        if (courseId == null || "".equals(courseId)) return -1;
        return Integer.valueOf(courseId);
    }

    public void setGuid(String guid) {
        param.put(GUID, guid);
    }

    public String getGuid() {
        return param.get(GUID);
    }

    public void setTime(int time) {
        param.put(TIME, String.valueOf(time));
    }

    public int getTime() {
        String time = param.get(TIME);
        if (time == null || "".equals(time)) return -1;
        return Integer.valueOf(time);
    }

    public void setUserId(int userId) {
        param.put(USERID, String.valueOf(userId));
    }

    public int getUserId() {
        String user = param.get(USERID);
        if (user == null || "".equals(user)) return -1;
        return Integer.valueOf(user);
    }

    /**
     * Stored in the param map rather than in the task, so success persists with the bean's other
     * values across task objects.
     */
    private void setOk(boolean b) {
        param.put(OK, String.valueOf(b));
    }

    private boolean getOk() {
        String ok = param.get(OK);
        if (ok == null || "".equals(ok)) return false;
        return Boolean.parseBoolean(ok);
    }

    @Override
    public SyncTask<?> getSyncTask() {
        // Each getSyncTask call builds a new callable whose isOk starts false and is reloaded from
        // the map in call.
        return new SimpleSyncTask<Boolean>(new SimpleSyncTask.SimpleCallable<Boolean>() {
            boolean isOk = false;

            // stop and delete do nothing, so a pending report cannot be cancelled or removed
            // through the task.
            @Override
            public void stop() {
            }

            @Override
            public void delete() {
            }

            @Override
            public Boolean call() throws Exception {
                // A report already accepted returns true without a new request.
                isOk = getOk();
                if (!isOk) {
                    // Errors and non-zero result codes are ignored, leaving the flag false so a
                    // later run sends the report again.
                    ClientApiProvider.getInstance().getClientApi().saveStudyLastTime(getClassId(), getCourseId(),
                            getGuid(), getTime(), getUserId(),
                            GlobalSession.getSessionId())
                            .subscribe(new Observer<Result>() {
                                @Override
                                public void onCompleted() {
                                }

                                @Override
                                public void onError(Throwable e) {
                                }

                                @Override
                                public void onNext(Result result) {
                                    if (result != null && result.resultCode == 0) {
                                        isOk = true;
                                        setOk(isOk);
                                        stateChange(SyncTask.State.START, 100, SaveStudyParamBean.this.toString());
                                    }
                                }
                            });
                }
                // Returns isOk as it stands when subscribe returns; it is true here only if the
                // success reply was handled by then.
                return isOk;
            }
        });
    }
}
