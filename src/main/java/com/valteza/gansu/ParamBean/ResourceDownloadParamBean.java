/*
 * Extends the encrypted download with the class, course, courseware, Mid and user ids it belongs
 * to, stored as strings in the same param map. Its task runs the inherited download, and before
 * and after it reports a download record to the client API. A successful reply sets a recordDown
 * flag in the map, after which no further report is sent.
 */
package com.valteza.gansu.ParamBean;

import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.imp.synctask.SimpleSyncTask;
import com.valteza.gansu.api.ClientApiProvider;
import com.valteza.gansu.api.GlobalSession;
import com.valteza.gansu.bean.Result;

import rx.Observer;

public class ResourceDownloadParamBean extends EncryptionDownloadParamBean {

    private static String CLASSID = "classId";
    private static String COURSEID = "courseId";
    private static String CWAREID = "cwareId";
    private static String MID = "Mid";
    private static String USERID = "userId";
    private static String RECORDDOWN="recordDown";

    public ResourceDownloadParamBean() {
        super();
    }

    public ResourceDownloadParamBean(int classId, int courseId, int cwareId, int Mid, String url, String destPath, int userId) {
        super(url, destPath);
        setClassId(classId);
        setCourseId(courseId);
        setCwareId(cwareId);
        setMid(Mid);
        setUserId(userId);
    }

    public void setClassId(int classId) {
        param.put(CLASSID, String.valueOf(classId));
    }

    /**
     * Missing or empty values read as -1; non-numeric text makes Integer.valueOf throw.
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

    public void setCwareId(int resId) {
        param.put(CWAREID, String.valueOf(resId));
    }

    public int getCwareId() {
        String cwareId = param.get(CWAREID);
        if (cwareId == null || "".equals(cwareId)) return -1;
        return Integer.valueOf(cwareId);
    }

    public void setMid(int Mid) {
        param.put(MID, String.valueOf(Mid));
    }

    /**
     * Unlike the other ids, a missing Mid reads as 1, not -1.
     */
    public int getMid() {
        String mid = param.get(MID);
        if (mid == null || "".equals(mid)) return 1;
        return Integer.valueOf(mid);
    }

    public void setUserId(int userId) {
        param.put(USERID, String.valueOf(userId));
    }

    public int getUserId() {
        String userId = param.get(USERID);
        if (userId == null || "".equals(userId)) return -1;
        return Integer.valueOf(userId);
    }

    /**
     * Kept in the param map rather than a field, so the flag travels with the bean's other values.
     */
    private  void setRecordDown(boolean b) {
        param.put(RECORDDOWN, String.valueOf(b));
    }

    private  boolean getRecordDown() {
        String ok = param.get(RECORDDOWN);
        if (ok == null || "".equals(ok)) return false;
        return Boolean.parseBoolean(ok);
    }

    @Override
    public SyncTask<?> getSyncTask() {
        return new SimpleSyncTask<>(new MySimpleCallable());
    }

    /**
     * Declared inside this class, so the inherited download logic works on this bean's param map
     * and the id getters here.
     */
    class MySimpleCallable extends EncryptionDownloadParamBean.MySimpleCallable {
        public void recordDown() {
            if (!getRecordDown()) {
                // A Mid of -1 is sent as null. An error or a non-zero result code leaves the flag
                // false, so the report is tried again on the next call.
                ClientApiProvider.getInstance().getClientApi().saveDownRecord(getClassId(),
                        getCourseId(), getCwareId(), getMid() == -1 ? null : getMid(), getUserId(),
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
                                    setRecordDown(true);
                                }
                            }
                        });
            }
        }

        @Override
        public Boolean call() throws Exception {
            // Reporting on both sides means a report not yet accepted before the download is tried
            // again afterwards; once the flag is set, each call does nothing.
            recordDown();
            Boolean b = super.call();
            recordDown();
            return b;
        }

    }
}
