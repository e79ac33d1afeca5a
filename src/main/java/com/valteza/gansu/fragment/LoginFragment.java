/*
 * Checks that account and password are filled in, sends the account with the password's MD5 to
 * login, and handles the answer on the main thread. Any nonzero resultCode is shown as wrong
 * credentials. On 0, the answer, the account and the password as typed go to
 * AppHelper.saveUserData, the personal page opens and this activity finishes.
 */
package com.valteza.gansu.fragment;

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

import com.valteza.gansu.R;
import com.valteza.gansu.activity.ContainerActivity;
import com.valteza.gansu.api.ClientApiProvider;
import com.valteza.gansu.bean.LoginResult;
import com.valteza.gansu.utils.AppHelper;
import com.valteza.gansu.utils.MD5Util;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Account and password; a login is remembered and opens the personal page.
 */
public class LoginFragment extends Fragment {

    @BindView(R.id.et_account)
    EditText et_account;
    @BindView(R.id.et_password)
    EditText et_password;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @OnClick(R.id.btn_login)
    public void login() {
        // Only the account is trimmed; spaces in the password count.
        final String account = et_account.getText().toString().trim();
        final String password = et_password.getText().toString();
        if (TextUtils.isEmpty(account)) {
            toast("请输入账号");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            toast("请输入密码");
            return;
        }
        // Calls run on the subscribing thread, so subscribeOn(io) keeps the network off the main
        // thread and observeOn brings the result back for toasts and navigation.
        ClientApiProvider.getInstance()
                .getClientApi()
                .login(account, MD5Util.getMD5String(password))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<LoginResult>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Network and parse failures alike end here with one message.
                        toast(getString(R.string.networkErr));
                    }

                    @Override
                    public void onNext(LoginResult loginResult) {
                        // Covers -1 and -2 as well as real credential errors.
                        if (loginResult.resultCode != 0) {
                            toast("账号或密码错误");
                            return;
                        }
                        // Receives the typed password, not its MD5.
                        AppHelper.saveUserData(loginResult, account, password);
                        startActivity(ContainerActivity.personalPage(getActivity()));
                        getActivity().finish();
                    }
                });
    }

    private void toast(String message) {
        // The answer can arrive after the fragment has left its activity.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }
}
