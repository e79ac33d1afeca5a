/*
 * getUserData's answer: the user's picture URL and three course counts.
 */
package com.valteza.gansu.bean;

public class PersonalInfoResult extends Result {
    public String picUrl;
    public int totalStudiedCourse;
    public int totalStudingCourse;
    public int totalCourses;
}
