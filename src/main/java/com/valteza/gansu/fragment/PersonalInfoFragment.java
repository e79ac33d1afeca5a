/*
 * Subscribes to the live current-user query and writes the user's name, user name and three course
 * counts, each with a Chinese label, into five bound TextViews. Every change to the User table
 * repaints them. The subscription starts in onCreateView and ends in onDestroyView.
 */
package com.valteza.gansu.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.valteza.gansu.R;
import com.valteza.gansu.db.MySQLiteManager;
import com.valteza.gansu.db.User;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * The current user's details, kept up to date with the stored user.
 */
public class PersonalInfoFragment extends Fragment {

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

    private Subscription subscription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_personal_info, container, false);
        ButterKnife.bind(this, view);
        // sqlbrite emits on the io scheduler, so observeOn(main) is needed before touching views.
        subscription = User.createQueryCurrentUser(MySQLiteManager.getInstance().getBriteDatabase())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        // After logout the query emits null and the texts keep their last values.
                        if (user != null) {
                            tv_name.setText("姓名：" + user.name());
                            tv_userName.setText("用户名：" + user.userName());
                            // A user studying 3 courses shows "在学课程：3".
                            tv_studying.setText("在学课程：" + user.studyingCourse());
                            tv_studied.setText("已学课程：" + user.studiedCourse());
                            tv_total.setText("全部课程：" + user.totalCourses());
                        }
                    }
                });
        return view;
    }

    @Override
    public void onDestroyView() {
        // Stops re-runs from writing into views that no longer exist.
        subscription.unsubscribe();
        super.onDestroyView();
    }
}
