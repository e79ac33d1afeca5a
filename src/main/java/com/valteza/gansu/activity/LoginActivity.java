/*
 * Reuses the container layout, hides its title bar and places a LoginFragment in the container.
 */
package com.valteza.gansu.activity;

import android.os.Bundle;
import android.view.View;

import com.valteza.comm.test.activity.BaseFragmentActivity;
import com.valteza.gansu.R;
import com.valteza.gansu.fragment.LoginFragment;

/**
 * The login screen: LoginFragment without a title bar.
 */
public class LoginActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        findViewById(R.id.title_bar).setVisibility(View.GONE);
        // Only on first creation: after a recreation the fragment manager restores the
        // LoginFragment, and replacing it again would discard that state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new LoginFragment()).commit();
        }
    }
}
