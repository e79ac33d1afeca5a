/*
 * Holds a course catalogue response: class and course identifiers, a list of Group entries that
 * each carry an Item list, and a SparseArray of SyncTaskInfo keyed by int.
 */
package com.valteza.gansu.bean;

import android.util.SparseArray;

import com.valteza.comm.sync.SyncTaskInfo;

import java.util.List;

/**
 * 课程目录
 *
 */
public class CourseCatalogueResult extends ListResult {
    public int classId;
    public String className;
    public int courseId;
    public String courseName;

    public List<Group> data;
    
    public SparseArray<SyncTaskInfo> syncTaskInfoSparseArray;
    
    public static class Group {
        public int cwareId;
        public String cwareName;
        public String cwareGUID;
        public int timeLength;
        public String playUrl;
        
        public long fileSize;   // 文件大小
        public int studyTime;   // 节总学时
        /**
         * Boxed, so unlike the int fields it can be null when no value is present.
         */
        public Integer isFinished;   //是否完成学习
        public List<Item> CourseWareMList;
    }

    /**
     * Each Item keeps a group field that points back to its parent Group.
     */
    public static class Item {
        public int Mid;

        public String Mname;
        public String MplayUrl;
        public long MfileSize;   // 小节文件大小

        //指向父对象的引用
        public Group group;
    }
}
