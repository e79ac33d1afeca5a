package com.valteza.gansu.ParamBean;

/**
 * The taskType of the app's TaskInfo ids.
 */
public class MyTaskType {
    /** a study record waiting to reach the server */
    public static final int TYPE_STUDY_RECORD = 1;
    /** an app update download */
    public static final int TYPE_APP = 2;
}
