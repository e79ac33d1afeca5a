/*
 * Wraps a MediaPlayer in a SurfaceView. setVideoURI replaces any previous player and prepares the
 * new one asynchronously; calling start before preparation only sets a flag that the prepared
 * callback acts on. The surface callbacks and setVideoURI both hand the current SurfaceHolder to
 * the player, so the video and the surface may arrive in either order. Caller listeners are read
 * when the player's callbacks fire, so they may be set before or after the video. The attached
 * MediaController is shown for 3 s on each start and each touch.
 */
package com.valteza.comm.lowlevel.videoviewcompat;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Plays a video on a MediaPlayer and tells its PlayPauseListener when playback starts and pauses.
 * The player is prepared as soon as a video is set; the surface is handed to it whenever it exists.
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback {

    public interface PlayPauseListener {
        void onVideoPause();

        void onVideoPlay();
    }

    private MediaPlayer mediaPlayer;
    /**
     * True only between the player's prepared callback and the next release; position, duration,
     * seek and play queries check it.
     */
    private boolean prepared;
    /**
     * Set by start before preparation, and cleared by pause and by an actual start.
     */
    private boolean startWhenPrepared;
    private SurfaceHolder surfaceHolder;
    private MediaController mediaController;
    private PlayPauseListener playPauseListener;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setPlayPauseListener(PlayPauseListener playPauseListener) {
        this.playPauseListener = playPauseListener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setMediaController(MediaController controller) {
        mediaController = controller;
        // Lets the controller build its views and attach itself beside this view, so this view
        // should already have a parent.
        controller.setVideoView(this);
    }

    public void setVideoPath(String path) {
        setVideoURI(Uri.parse(path));
    }

    public void setVideoURI(Uri uri) {
        // Drops the previous player and resets prepared, so nothing queries it while the new one
        // loads.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(mp);
                }
                // Runs after the caller's onPrepared, so that listener can seek before playback
                // begins.
                if (startWhenPrepared) {
                    start();
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion(mp);
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // With no listener this returns false, and MediaPlayer then calls its completion
                // listener.
                return onErrorListener != null && onErrorListener.onError(mp, what, extra);
            }
        });
        try {
            mediaPlayer.setDataSource(getContext(), uri);
            // If the surface already exists it is attached now; otherwise surfaceCreated attaches
            // it later.
            if (surfaceHolder != null) {
                mediaPlayer.setDisplay(surfaceHolder);
            }
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // A source that can't be opened is reported as an unknown error with extra 0; the
            // player stays unprepared, so a later start only sets the flag.
            if (onErrorListener != null) {
                onErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    /**
     * Before the video is prepared, playback starts once it is.
     */
    public void start() {
        if (!prepared) {
            // Remembered here and carried out by the prepared callback.
            startWhenPrepared = true;
            return;
        }
        startWhenPrepared = false;
        mediaPlayer.start();
        if (playPauseListener != null) {
            playPauseListener.onVideoPlay();
        }
        if (mediaController != null) {
            mediaController.show(3000);
        }
    }

    public void pause() {
        // Also cancels a start that is still waiting for preparation.
        startWhenPrepared = false;
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            if (playPauseListener != null) {
                playPauseListener.onVideoPause();
            }
        }
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public void seekTo(int msec) {
        if (prepared) {
            mediaPlayer.seekTo(msec);
        }
    }

    /** in milliseconds, 0 until prepared */
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    /** in milliseconds, -1 until prepared */
    public int getDuration() {
        // MediaController skips its progress update for this value.
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && mediaController != null) {
            mediaController.show(3000);
        }
        // Consumes every event, so the view keeps getting the rest of the gesture after
        // ACTION_DOWN.
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        if (mediaPlayer != null) {
            // Detaches the destroyed surface from the player; the holder stays null until
            // surfaceCreated runs again.
            mediaPlayer.setDisplay(null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Frees the player when the view leaves the window; a new setVideoURI is needed to play
        // again.
        release();
        super.onDetachedFromWindow();
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }
}
