/*
 * Login answer: user id, new sessionId, real name, picture URL and course counts.
 */
package com.valteza.gansu.bean;

public class LoginResult extends Result {
    public String userId;
    public String sessionId;
    public String realName;
    public String picUrl;
    public int totalStudiedCourse;
    public int totalStudingCourse;
    public int totalCourses;
}
