package com.valteza.comm.test.activity.i;

public interface AudioCaptureManager {
    /**
     * A recorder that writes to savePath.
     */
    AudioCapture getAudioCapture(String savePath);

    interface AudioCapture {
        void start();

        /**
         * The recorded file's path, or "" when nothing was recorded.
         */
        String stop();

        int getMaxAmplitude();
    }
}
