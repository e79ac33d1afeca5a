package com.valteza.comm.test.activity.i;

public interface Progress {
    void setProgress(int progress);

    /**
     * A view that shows the activity's progress.
     */
    interface ProgressView<T> {
        void setProgress(int progress);
    }
}
