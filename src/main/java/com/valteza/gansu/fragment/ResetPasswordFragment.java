/*
 * Checks that the three fields are filled and that the new password matches its repeat, reads the
 * current user, then sends modifyPassword with both passwords as MD5 and the shared sessionId. On
 * resultCode 0 it writes the new password as typed into the user's row, tells the user and
 * finishes the activity. Any other code shows a wrong-old-password message.
 */
package com.valteza.gansu.fragment;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.gansu.R;
import com.valteza.gansu.api.ClientApiProvider;
import com.valteza.gansu.api.GlobalSession;
import com.valteza.gansu.bean.Result;
import com.valteza.gansu.db.MySQLiteManager;
import com.valteza.gansu.db.User;
import com.valteza.gansu.utils.MD5Util;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Changes the current user's password at the server; the stored password follows, so the
 * automatic re-login keeps working.
 */
public class ResetPasswordFragment extends Fragment {

    @BindView(R.id.et_old_password)
    EditText et_old_password;
    @BindView(R.id.et_new_password)
    EditText et_new_password;
    @BindView(R.id.et_repeat_password)
    EditText et_repeat_password;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reset_password, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @OnClick(R.id.btn_submit)
    public void submit() {
        String oldPassword = et_old_password.getText().toString();
        final String newPassword = et_new_password.getText().toString();
        // One message covers any empty field, and none of the fields is trimmed.
        if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword)
                || TextUtils.isEmpty(et_repeat_password.getText())) {
            toast("请输入密码");
            return;
        }
        // Compared exactly, spaces and case included.
        if (!newPassword.equals(et_repeat_password.getText().toString())) {
            toast("两次输入的新密码不一致");
            return;
        }
        final BriteDatabase db = MySQLiteManager.getInstance().getBriteDatabase();
        // A synchronous database read on the main thread, made before any network call.
        final User user = User.getCurrentUser(db);
        if (user == null) {
            toast("请先登录");
            return;
        }
        // Sends GlobalSession's sessionId, not the one stored in the user row; userId is narrowed
        // from long to int.
        ClientApiProvider.getInstance()
                .getClientApi()
                .modifyPassword((int) user.userId(), MD5Util.getMD5String(oldPassword),
                        MD5Util.getMD5String(newPassword), GlobalSession.getSessionId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Result>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        toast(getString(R.string.networkErr));
                    }

                    @Override
                    public void onNext(Result result) {
                        // Any nonzero code, for example -1 for an invalid sessionId, still shows
                        // "原密码错误".
                        if (result.resultCode != 0) {
                            toast("原密码错误");
                            return;
                        }
                        ContentValues values = new ContentValues();
                        // Stored as typed, not as MD5.
                        values.put("passWord", newPassword);
                        // Updates by local _id through the BriteDatabase, so the live current-user
                        // query re-runs.
                        User.updateUser(db, values, user.id());
                        toast("密码修改成功");
                        // Closes the hosting activity, not only this fragment.
                        getActivity().finish();
                    }
                });
    }

    private void toast(String message) {
        // Guards against answers that arrive after the fragment has left its activity.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }
}
