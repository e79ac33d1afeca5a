/*
 * Declares the server's GET endpoints as a Retrofit interface: each method maps to a path, its
 * arguments become query parameters, and the answer arrives as an rx Observable of a Result
 * subclass parsed from the body. login is the only call that takes no sessionId, and its
 * LoginResult carries one; every other call sends a userId and a sessionId. The study, download
 * and password calls answer with a bare Result, so callers can read only resultCode.
 */
package com.valteza.gansu.api;

import com.valteza.gansu.bean.LoginResult;
import com.valteza.gansu.bean.NoticeDetailResult;
import com.valteza.gansu.bean.PersonalInfoResult;
import com.valteza.gansu.bean.Result;

import retrofit2.http.GET;
import retrofit2.http.Query;
import rx.Observable;

/**
 * The server's API. Every session parameter is @Query("sessionId"): ProxyHandler puts a renewed
 * sessionId there when it retries a call.
 */
public interface ClientApi {

    /** password is the MD5 of the user's password */
    @GET("login")
    Observable<LoginResult> login(@Query("account") String account, @Query("password") String password);

    @GET("logout")
    Observable<Result> logout(@Query("userId") int userId, @Query("sessionId") String sessionId);

    /**
     * Answers with the course counts and picture URL of the given user.
     */
    @GET("getUserData")
    Observable<PersonalInfoResult> getUserData(@Query("userId") int userId, @Query("sessionId") String sessionId);

    @GET("getNoticeById")
    Observable<NoticeDetailResult> getNoticeById(@Query("userId") int userId, @Query("sessionId") String sessionId,
                                                 @Query("messageId") int messageId);

    /**
     * guid is passed through as given; saveStudyLastTime takes the same class, course and guid
     * triple plus a time.
     */
    @GET("saveStudyRecord")
    Observable<Result> saveStudyRecord(@Query("classId") int classId, @Query("courseId") int courseId,
                                       @Query("guid") String guid, @Query("userId") int userId,
                                       @Query("sessionId") String sessionId);

    /** time in seconds */
    @GET("saveStudyLastTime")
    Observable<Result> saveStudyLastTime(@Query("classId") int classId, @Query("courseId") int courseId,
                                         @Query("guid") String guid, @Query("time") int time,
                                         @Query("userId") int userId, @Query("sessionId") String sessionId);

    /**
     * mid is a boxed Integer, and Retrofit leaves a null query value out of the URL, so the Mid
     * parameter may be omitted.
     */
    @GET("saveDownRecord")
    Observable<Result> saveDownRecord(@Query("classId") int classId, @Query("courseId") int courseId,
                                      @Query("cwareId") int cwareId, @Query("Mid") Integer mid,
                                      @Query("userId") int userId, @Query("sessionId") String sessionId);

    /** both passwords as MD5 */
    @GET("modifyPassword")
    Observable<Result> modifyPassword(@Query("userId") int userId, @Query("oldPassword") String oldPassword,
                                      @Query("newPassword") String newPassword, @Query("sessionId") String sessionId);
}
