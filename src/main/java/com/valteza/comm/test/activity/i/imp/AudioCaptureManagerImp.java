/*
 * Records from the microphone to a file through a lazily created, process-wide manager that hands
 * out a new capture object for each save path. Each SimpleAudioCapture owns at most one
 * MediaRecorder, which is created on start and released on stop or on any start failure. The
 * expected sequence is start then stop, and amplitude reads return real levels only between them.
 */
package com.valteza.comm.test.activity.i.imp;

import android.media.MediaRecorder;

import com.valteza.comm.test.activity.i.AudioCaptureManager;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioCaptureManagerImp implements AudioCaptureManager {
    private static AudioCaptureManager audioCaptureManager;

    private AudioCaptureManagerImp() {

    }

    /**
     * Synchronized so that two threads calling it for the first time at once cannot create two
     * managers.
     */
    public synchronized static AudioCaptureManager getInstance() {
        if (audioCaptureManager == null) {
            audioCaptureManager = new AudioCaptureManagerImp();
        }
        return audioCaptureManager;
    }

    @Override
    public AudioCapture getAudioCapture(String savePath) {
        // Captures share no state, so each call's recorder is independent of earlier ones.
        return new SimpleAudioCapture(savePath);
    }

    /**
     * 录音管理器
     */
    public static class SimpleAudioCapture implements AudioCapture {
        private Logger logger = LoggerFactory.getLogger(getClass());
        /**
         * 声音文件保存路径
         */
        String savePath;
        /**
         * 录音对象
         */
        MediaRecorder mediaRecorder;

        public SimpleAudioCapture(String savePath) {
            this.savePath = savePath;

            // 确保目录存在
            new File(savePath).getParentFile().mkdirs();
        }

        @Override
        public void start() {
            logger.debug("开始录音:" + savePath);
            if (mediaRecorder == null) mediaRecorder = new MediaRecorder();
            // Reset returns a reused recorder to its initial state. The setters then run in the
            // order MediaRecorder requires (source, format, encoder, output file) before prepare.
            mediaRecorder.reset();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(savePath);
            try {
                mediaRecorder.prepare();
                mediaRecorder.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                // Releasing and dropping the recorder makes a later stop() return an empty path
                // and getMaxAmplitude() return 0.
                mediaRecorder.release();
                mediaRecorder = null;
            } catch (IOException e) {
                e.printStackTrace();
                mediaRecorder.release();
                mediaRecorder = null;
            } catch (Exception e) {
                e.printStackTrace();
                mediaRecorder.release();
                mediaRecorder = null;
            }
        }

        @Override
        public String stop() {
            // The path is returned only if stop() succeeded, so an empty string tells the caller
            // nothing usable was recorded. The finally block releases the recorder either way.
            String path = "";
            if (mediaRecorder != null) {
                try {
                    mediaRecorder.stop();
                    path = savePath;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mediaRecorder.reset();
                    mediaRecorder.release();
                    mediaRecorder = null;
                }
            }
            logger.debug("停止录音:" + path);
            return path;
        }

        @Override
        public int getMaxAmplitude() {
            if (mediaRecorder != null) {
                return mediaRecorder.getMaxAmplitude();
            } else {
                return 0;
            }
        }
    }

}
