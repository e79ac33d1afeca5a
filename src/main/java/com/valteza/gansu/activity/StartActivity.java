/*
 * Shows a full-screen splash image and asks for internet and external-storage write permissions.
 * Once they are granted, it waits two seconds, then opens LoginActivity and closes itself. If the
 * request is refused, the activity simply closes.
 */
package com.valteza.gansu.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import com.tbruyelle.rxpermissions.RxPermissions;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.comm.test.activity.BaseFragmentActivity;
import com.valteza.gansu.R;

import java.util.Random;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.functions.Action1;

public class StartActivity extends BaseFragmentActivity {

    private ImageView iv_start;
    /**
     * Splash images to choose from; with one entry, nextInt(1) always returns 0.
     */
    private int[] resIds = {R.mipmap.start_img01};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* 全屏显示 */
        StartActivity.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_start);
        iv_start = (ImageView) findViewById(R.id.start_img);

        Random random = new Random();
        int index = random.nextInt(resIds.length);
        iv_start.setImageResource(resIds[index]);

        RxPermissions rxPermissions = new RxPermissions(this);
        // RxPermissions emits one Boolean for the combined request, true only when every listed
        // permission is granted.
        Observable<Boolean> observable = rxPermissions.request(Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        observable.subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean granted) {
                if (granted) {
                    AsyncHelper.getInstance().async(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            try {
                                // The callable only sleeps 2000 ms; this is the splash delay, and
                                // the UIRunnable's run then opens LoginActivity.
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            return null;
                        }
                    }, new AsyncHelper.UIRunnable<Void>() {

                        @Override
                        public void onPreExecute() {
                        }

                        @Override
                        public void run(Void t) {
                            startActivity(new Intent(StartActivity.this, LoginActivity.class));
                            // Finishing removes the splash from the back stack, so pressing back
                            // on the login screen does not return here.
                            finish();
                        }
                    });
                } else {
                    finish();
                }
            }
        });


    }

}
