/*
 * Forwards progress values to the first ProgressView found in the activity's view tree. If none
 * has been found yet, it searches again on each update, and when none exists the value is dropped.
 */
package com.valteza.comm.test.activity.i.imp;

import android.app.Activity;
import android.view.View;

import com.valteza.comm.test.activity.i.Progress;
import com.valteza.comm.util.ViewUtils;

import java.util.List;

public class ProgressImpl implements Progress {
    Activity activity;
    ProgressView<?> progressView;

    public ProgressImpl(Activity activity) {
        this.activity = activity;
        // The search at construction may find nothing if the layout has no ProgressView yet;
        // setProgress then retries.
        init();
    }

    private void init() {
        List<View> allchildren = ViewUtils.getAllChildViews(activity, new ViewUtils.Filter() {
            @Override
            public boolean accept(View view) {
                if (view instanceof ProgressView) {
                    return true;
                }
                return false;
            }
        });
        if (allchildren.size() > 0) {
            this.progressView = (ProgressView<?>) allchildren.get(0);
        }
    }

    @Override
    public void setProgress(int progress) {
        if (progressView == null) {
            init();
        }
        if (progressView != null) {
            progressView.setProgress(progress);
        }
    }

}
