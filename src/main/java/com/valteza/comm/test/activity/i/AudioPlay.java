package com.valteza.comm.test.activity.i;

public interface AudioPlay {
    /**
     * Brings a URL's audio into the cache, telling its progress.
     */
    void prepare(String path, PrepareListener prepareListener);

    boolean isPrepare(String path);

    void play(String path, StopListener stopListener);

    void stop(String path);

    /**
     * In milliseconds, -1 when unknown.
     */
    long getDuration(String path);

    interface PrepareListener {
        void progress(String path, int percent);
    }

    interface StopListener {
        void stop();
    }
}
