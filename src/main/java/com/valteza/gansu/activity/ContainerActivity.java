package com.valteza.gansu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.valteza.comm.test.activity.BaseFragmentActivity;
import com.valteza.comm.test.activity.i.TitleBar;
import com.valteza.gansu.R;
import com.valteza.gansu.fragment.PersonalFragment;

/**
 * Shows the fragment named by the className extra, with bundleExtra1 as its arguments, under a
 * title bar that shows the title extra. showTitleBar false hides the bar; showHomeBtn puts a
 * button on it that returns to the personal page.
 */
public class ContainerActivity extends BaseFragmentActivity {

    /**
     * The personal page, brought to the top of the task.
     */
    public static Intent personalPage(Context context) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("className", PersonalFragment.class.getName());
        intent.putExtra("title", context.getString(R.string.personal));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        Intent intent = getIntent();
        if (!intent.getBooleanExtra("showTitleBar", true)) {
            findViewById(R.id.title_bar).setVisibility(View.GONE);
        }
        if (intent.getBooleanExtra("showHomeBtn", false)) {
            Button home = new Button(this);
            home.setText("首页");
            home.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(personalPage(ContainerActivity.this));
                    finish();
                }
            });
            ((TitleBar) getSystemService("titlebar_service")).addLeftMenu(home);
        }
        setTitle(intent.getStringExtra("title"));
        if (savedInstanceState == null) {
            Fragment fragment = Fragment.instantiate(this, intent.getStringExtra("className"),
                    intent.getBundleExtra("bundleExtra1"));
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }
}
