/*
 * Shows the signed-in user's name, username, course counts and avatar, or a login prompt when
 * there is no user. The screen is drawn from the local current-user query: every emission stores
 * the user and redraws. At creation the fragment also asks the server for the user's data and
 * writes only the changed fields into the local user row. Taps on the profile, download history,
 * password, login or logout entries open the matching screen in ContainerActivity; logout also
 * clears the local user, closes this activity and tells the server.
 */
package com.valteza.gansu.fragment;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.comm.util.BitmapUtils;
import com.valteza.gansu.R;
import com.valteza.gansu.activity.ContainerActivity;
import com.valteza.gansu.api.ClientApiProvider;
import com.valteza.gansu.api.GlobalSession;
import com.valteza.gansu.bean.PersonalInfoResult;
import com.valteza.gansu.bean.Result;
import com.valteza.gansu.db.MySQLiteManager;
import com.valteza.gansu.db.User;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class PersonalFragment extends Fragment {

    @BindView(R.id.iv_mine_face)
    ImageView iv_face;
    @BindView(R.id.tv_name)
    TextView tv_name;
    @BindView(R.id.tv_userName)
    TextView tv_userName;
    @BindView(R.id.tv_studying)
    TextView tv_studying;
    @BindView(R.id.tv_studied)
    TextView tv_studied;
    @BindView(R.id.tv_total)
    TextView tv_total;

    private View mContentView;

    private ImageLoader mImageLoader = ImageLoader.getInstance();

    Unbinder mBinder;

    BriteDatabase mBriteDatabase;

    /**
     * Volatile because it is written on the main thread and read on the io thread in
     * updateUserData.
     */
    private volatile User mUser;

    private Subscription QueryCurrentUserSubscription;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBriteDatabase = MySQLiteManager.getInstance().getBriteDatabase();
        // Emissions arrive on the main thread; each stores the user and calls updateView, which
        // needs the views bound in onCreateView.
        QueryCurrentUserSubscription = User.createQueryCurrentUser(mBriteDatabase)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        mUser = user;
                        updateView();
                    }
                });
        // The server refresh starts in onCreate, once per fragment instance, not each time the
        // view is recreated.
        refresh();
    }

    private void refresh() {
        // A direct read of the current user, separate from the query subscription; with no user,
        // no request is made.
        User currentUser = User.getCurrentUser(mBriteDatabase);
        if (currentUser == null) {
            return;
        }
        // updateUserData compares with mUser on the io thread, before the query has set it
        mUser = currentUser;
        ClientApiProvider.getInstance()
                .getClientApi()
                .getUserData((int) currentUser.userId(), GlobalSession.getSessionId())
                .doOnNext(new Action1<PersonalInfoResult>() {
                    @Override
                    public void call(PersonalInfoResult personalInfoResult) {
                        updateUserData(personalInfoResult);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<PersonalInfoResult>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(PersonalInfoResult personalInfoResult) {
                    }
                });
    }

    private void updateUserData(PersonalInfoResult result) {
        // Only a result with resultCode 0 is applied; a null or failed result leaves the local row
        // as it is.
        if (result != null && result.resultCode == 0) {
            ContentValues values = new ContentValues();
            // A null picUrl from the server never clears the stored avatar URL; only a different,
            // non-null URL replaces it.
            if (result.picUrl != null && !result.picUrl.equals(mUser.picUrl())) {
                values.put("picUrl", result.picUrl);
            }
            if (result.totalStudiedCourse != mUser.studiedCourse()) {
                values.put("totalStudiedCourse", result.totalStudiedCourse);
            }
            if (result.totalStudingCourse != mUser.studyingCourse()) {
                values.put("totalStudyingCourse", result.totalStudingCourse);
            }
            if (result.totalCourses != mUser.totalCourses()) {
                values.put("totalCourses", result.totalCourses);
            }
            // Only changed columns are written; if the server sends totalCourses 5 where the row
            // holds 4 and all else matches, the update carries totalCourses alone, and if nothing
            // differs, no write happens.
            if (values.size() > 0) {
                User.updateUser(mBriteDatabase, values, mUser.id());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_personal, container, false);
        mBinder = ButterKnife.bind(this, mContentView);
        return mContentView;
    }

    private void updateView() {
        boolean isLogin = false;
        // A null user means no one is signed in; the counts and avatar are left untouched and only
        // the panels swap below.
        if (mUser != null) {
            isLogin = true;
            tv_name.setText(mUser.name());
            tv_userName.setText("用户名：" + mUser.userName());
            tv_studying.setText(String.valueOf(mUser.studyingCourse()));
            tv_studied.setText(String.valueOf(mUser.studiedCourse()));
            tv_total.setText(String.valueOf(mUser.totalCourses()));
            mImageLoader.displayImage(mUser.picUrl(), iv_face, options);
        }
        // Exactly one of the info panel and the login prompt is visible, chosen by whether a user
        // is held.
        mContentView.findViewById(R.id.llyt_info).setVisibility(isLogin ? View.VISIBLE : View.GONE);
        mContentView.findViewById(R.id.tv_click_login).setVisibility(isLogin ? View.GONE : View.VISIBLE);
    }

    /**
     * A field initializer runs when the fragment is constructed, so options exists before onCreate
     * can reach updateView.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.mipmap.mine_face)
            .showImageOnFail(R.mipmap.mine_face)
            .displayer(new BitmapDisplayer() {
                @Override
                public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
                    // If the wrapped view is no longer available, nothing is drawn.
                    View view = imageAware.getWrappedView();
                    if (view != null) {
                        // The loaded avatar goes through toRoundBitmap, then addPadding with 2 on
                        // each of the four sides, and is then combined with the face_border image
                        // before being set.
                        bitmap = BitmapUtils.addPadding(BitmapUtils.toRoundBitmap(bitmap), new int[]{2, 2, 2, 2});
                        Bitmap frame = BitmapFactory.decodeResource(view.getResources(), R.mipmap.face_border);
                        imageAware.setImageBitmap(BitmapUtils.createBitmap(bitmap, frame));
                    }
                }
            })
            .build();

    /**
     * Maps each tapped id to a fragment class and title for ContainerActivity; the profile picture
     * and the info panel both open PersonalInfoFragment.
     */
    @OnClick({R.id.iv_mine_face, R.id.llyt_download_history, R.id.llyt_mine_password, R.id.btn_logout, R.id.tv_click_login, R
            .id.llyt_info})
    public void click(View v) {
        Intent intent = new Intent(getActivity(), ContainerActivity.class);
        String title = "";
        String className = "";
        switch (v.getId()) {
            case R.id.iv_mine_face:
            case R.id.llyt_info:
                className = PersonalInfoFragment.class.getName();
                title = getString(R.string.personal_info);
                break;
            case R.id.llyt_download_history:
                className = DownloadHistoryFragment.class.getName();
                intent.putExtra("showHomeBtn", true);
                title = getString(R.string.download_history);
                break;
            case R.id.llyt_mine_password:
                className = ResetPasswordFragment.class.getName();
                title = getString(R.string.mine_password);
                break;
            case R.id.btn_logout:
                className = LoginFragment.class.getName();
                title = getString(R.string.login);
                intent.putExtra("showTitleBar", false);
                // Opens the login screen without a title bar and with CLEAR_TOP and NEW_TASK set.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
            case R.id.tv_click_login:
                className = LoginFragment.class.getName();
                title = getString(R.string.login);
                // When a user is already held, tapping the login prompt does nothing.
                if (mUser != null) {
                    return;
                }
                intent.putExtra("showTitleBar", false);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
        }

        // An id with no case leaves className empty, and nothing is started.
        if (TextUtils.isEmpty(className)) {
            return;
        }

        intent.putExtra("className", className);
        intent.putExtra("title", title);
        startActivity(intent);

        // After the login screen is started, the local user is cleared and this activity is
        // finished before the server is told about the logout.
        if (R.id.btn_logout == v.getId()) {
            User.logout(MySQLiteManager.getInstance().getBriteDatabase());
            getActivity().finish();
            // mUser still holds the signed-in user here, because the query emission caused by the
            // local logout is posted to the main thread and can't run until this click handler
            // returns.
            if (mUser == null) {
                return;
            }
            ClientApiProvider.getInstance()
                    .getClientApi()
                    .logout((int) mUser.userId(), GlobalSession.getSessionId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Result>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onNext(Result result) {
                            if (result != null) {
                                int resultCode = result.resultCode;
                            }
                        }
                    });
        }

    }

    @Override
    public void onDestroyView() {
        // Stops the current-user query so its emissions no longer call updateView once the views
        // are gone.
        if (!QueryCurrentUserSubscription.isUnsubscribed()) {
            QueryCurrentUserSubscription.unsubscribe();
        }
        super.onDestroyView();
    }
}
