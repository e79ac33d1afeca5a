/*
 * Wraps an API object so that each proxied call returns an Observable that can recover from an
 * expired session id. invoke runs the real method inside flatMap and checks each Result's
 * resultCode in doOnNext. A code of -1 becomes a SessionIdInvalidException, which retryWhen hands
 * to refreshTokenWhenSessionIdInvalid to log in again; a code of -2 logs the user out. A
 * successful refresh sets mIsSessionIdNeedRefresh, so the resubscribed call first rewrites its
 * sessionId query arguments through updateMethodSessionId. The static sessionIdChangedTime and a
 * class-wide lock are shared by every handler, so failures that arrive close together reuse one
 * new id.
 */
package com.valteza.gansu.api;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.gansu.MyApplication;
import com.valteza.gansu.api.exception.SessionIdInvalidException;
import com.valteza.gansu.bean.LoginResult;
import com.valteza.gansu.bean.Result;
import com.valteza.gansu.db.MySQLiteManager;
import com.valteza.gansu.db.User;
import com.valteza.gansu.utils.AppHelper;
import com.valteza.gansu.utils.MD5Util;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

import retrofit2.http.Query;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;

public class ProxyHandler implements InvocationHandler {
    private static final String TAG = "Session_Proxy";
    private static final String SESSIONID = "sessionId";
    //Session验证刷新有效期
    private static final int REFRESH_SESSIONID_VALID_TIME = 30 * 1000;
    /**
     * Built from the shared Retrofit instance and used here only for the re-login call.
     */
    private ClientApi clientApi;
    /**
     * The real API implementation that every proxied call is forwarded to by reflection.
     */
    private Object mProxyObject;
    // session id 最后修改时间
    private static long sessionIdChangedTime = 0;

    /**
     * Set after a refresh and cleared by updateMethodSessionId once the arguments carry the new
     * id.
     */
    private boolean mIsSessionIdNeedRefresh;
    /**
     * Reset at the start of each refresh attempt; if it is non-null afterwards, the user is logged
     * out.
     */
    private Throwable mRefreshSessionIdError = null;

    public ProxyHandler(Object proxyObject) {
        mProxyObject = proxyObject;
        clientApi = ClientApiProvider.getInstance().getRetrofit().create(ClientApi.class);
    }

    /**
     * Starting from Observable.just(null) and calling the method inside flatMap means that each
     * resubscription made by retryWhen invokes the method again with the possibly rewritten args
     * array.
     */
    @Override
    public Object invoke(Object o, final Method method, final Object[] args) throws Throwable {
        return Observable.just(null)
                .flatMap(new Func1<Object, Observable<? extends Result>>() {
                    @Override
                    public Observable<? extends Result> call(Object o) {
                        try {
                            if(mIsSessionIdNeedRefresh) {
                                updateMethodSessionId(method, args);
                            }

                            // Assumes the proxied method returns an Observable of Result, which
                            // the later doOnNext needs.
                            return (Observable) method.invoke(mProxyObject, args);
                        } catch (InvocationTargetException e) {
                            // Unwraps the reflection wrapper so that retryWhen and the subscriber
                            // see the API's own error.
                            return Observable.error(e.getTargetException());
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                        
                        return null;
                    }
                })
                .doOnNext(new Action1<Result>() {
            @Override
            public void call(Result result) {
                //Session验证未通过
                if (result.resultCode == -1) {
                    Log.d(TAG, "sessionId过期");
                    // An exception thrown inside doOnNext turns into onError, which is what the
                    // retryWhen below reacts to.
                    throw new SessionIdInvalidException();
                } else if (result.resultCode == -2) {
                    Log.d(TAG, "用户被别的设备登录了");
                    // The toast is posted to the main looper because this callback may run on
                    // another thread; the result itself still passes downstream.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MyApplication.application,
                                    "用户被别的设备登录了", Toast.LENGTH_LONG).show();
                        }
                    });
                    User.logout(MySQLiteManager.getInstance().getBriteDatabase());
                    AppHelper.toLogin();
                }

            }
        }).retryWhen(new Func1<Observable<? extends Throwable>, Observable<?>>() {
            @Override
            public Observable<?> call(Observable<? extends Throwable> throwableObservable) {
                return throwableObservable.flatMap(new Func1<Throwable, Observable<?>>() {
                    @Override
                    public Observable<?> call(Throwable throwable) {
                        // Only session errors lead to a refresh: a value from the returned
                        // Observable resubscribes the call, and an error ends it.
                        if (throwable instanceof SessionIdInvalidException) {
                            // 如果sessionId过期，则需要重新刷新sessionId，并重新进行访问
                            return refreshTokenWhenSessionIdInvalid();
                        }
                        return Observable.error(throwable);
                    }
                });
            }
        });
    }


    /**
     * 当sessionId过期，得到新sesssionId.
     */
    private Observable<?> refreshTokenWhenSessionIdInvalid() {
        // The class-level lock lets only one refresh run at a time across all handlers and
        // threads.
        synchronized (ProxyHandler.class) {
            // 判断是否在验证有效期之间
            Date now = new Date();
            // For example, a refresh at 100000 ms and a failure at 115000 ms give 15000, which is
            // under 30000, so no login happens and the call is retried with the current global id.
            if (now.getTime() - sessionIdChangedTime < REFRESH_SESSIONID_VALID_TIME) {
                mIsSessionIdNeedRefresh = true;
                return Observable.just(true);
            }
            
            this.mRefreshSessionIdError = null;
            
            BriteDatabase db = MySQLiteManager.getInstance().getBriteDatabase();
            User user = User.getCurrentUser(db);
            
            if(user != null) {
                String acct = user.userName();
                String password = user.passWord();
                // Logs in again with the stored user name and the MD5 of the stored password.
                clientApi.login(acct, MD5Util
                        .getMD5String(password)).subscribe(new Subscriber<LoginResult>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        mRefreshSessionIdError = new SessionIdInvalidException();
                    }

                    @Override
                    public void onNext(LoginResult loginResult) {
                        // A resultCode of 0 is treated as success; any other code counts as a
                        // failed refresh.
                        if (loginResult.resultCode == 0) {
                            mIsSessionIdNeedRefresh = true;
                            
                            // Recording the time opens the 30-second window checked above.
                            sessionIdChangedTime = new Date().getTime();
                            GlobalSession.updateSessionId(loginResult.sessionId);
                            Log.d(TAG, "sessionId刷新成功");
                        }
                        else {
                            mRefreshSessionIdError = new SessionIdInvalidException();
                        }
                    }
                });
            }
            else {
                mRefreshSessionIdError = new SessionIdInvalidException();
            }
            
            // Any failure shows a toast, clears the stored user, opens the login screen and ends
            // the retries with an error.
            if(mRefreshSessionIdError != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MyApplication.application,
                                "您的登录状态已失效，请重新登录", Toast.LENGTH_LONG).show();
                    }
                });
                User.logout(MySQLiteManager.getInstance().getBriteDatabase());
                AppHelper.toLogin();
                return Observable.error(mRefreshSessionIdError);
            }
            
            // Emitting true tells retryWhen to resubscribe to the original call.
            return Observable.just(true);
        }
    }
    
    private void updateMethodSessionId(Method method, Object[] args) {
        // 更新方法里的sessionId
        if(mIsSessionIdNeedRefresh && !TextUtils.isEmpty(GlobalSession.getSessionId())) {
            Annotation[][] annotationsArray = method.getParameterAnnotations();
            if(annotationsArray != null && annotationsArray.length > 0) {
                for (int i = 0; i < annotationsArray.length; i++) {
                    Annotation[] annotations = annotationsArray[i];
                    for (Annotation annotation : annotations) {
                        if(annotation instanceof Query) {
                            if(SESSIONID.equals(((Query) annotation).value())) {
                                // 方法签名的第i个参数的SessionId设为新值
                                args[i] = GlobalSession.getSessionId();
                            }
                        }
                    }
                }
            }
            // The same args array is reused on later retries, so the rewritten value stays in
            // place after the flag is cleared.
            mIsSessionIdNeedRefresh = false;
        }
    }
}
