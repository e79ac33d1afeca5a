/*
 * Overlays playback controls on a VideoView and keeps the seek bar in step with playback.
 * setVideoView builds the views and attaches this controller under the video's parent. show starts
 * a once-a-second progress loop and may schedule hide, which stops that loop. The seek bar's
 * listener maps its 0 to 1000 scale onto the video's duration, and a drag flag keeps the loop from
 * moving the thumb while the user holds it. Every path that touches the video first checks that a
 * VideoView is set.
 */
package com.valteza.comm.lowlevel.videoviewcompat;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Controls for a VideoView, laid over the bottom of its parent: a title, a seek bar (0 to 1000 of
 * the duration) and a fast-forward button. The controls are built when the VideoView takes this
 * controller, and call whatever mSeekListener and mFfwdListener hold at that moment.
 */
public class MediaController extends FrameLayout {
    /**
     * Seek bar resolution: progress 1000 is the end of the video and 500 its middle.
     */
    private static final int PROGRESS_MAX = 1000;
    private static final int UPDATE_INTERVAL = 1000;

    private VideoView videoView;
    private TextView titleView;
    private SeekBar seekBar;
    private boolean dragging;

    /**
     * Reposts itself while shown, so the bar refreshes every UPDATE_INTERVAL ms until hide or a
     * new show removes it.
     */
    private final Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            setProgress();
            postDelayed(this, UPDATE_INTERVAL);
        }
    };

    private final Runnable hide = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // Holds the controls up with no timeout while dragging, and the flag stops setProgress
            // from moving the thumb under the finger.
            dragging = true;
            show(0);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (fromuser && videoView != null) {
                // Scales progress to milliseconds in long, since duration times 1000 overflows int
                // past about 35 minutes; with a 120000 ms video, progress 250 seeks to 30000.
                videoView.seekTo((int) ((long) videoView.getDuration() * progress / PROGRESS_MAX));
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            dragging = false;
            // Resyncs the bar with the real position before the 3 s hide timer restarts.
            setProgress();
            show(3000);
        }
    };

    private View.OnClickListener mFfwdListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (videoView != null) {
                // Jumps 15 s past the current position; VideoView ignores the seek until the video
                // is prepared.
                videoView.seekTo(videoView.getCurrentPosition() + 15000);
                setProgress();
            }
            show(3000);
        }
    };

    public MediaController(Context context) {
        super(context);
        setVisibility(View.GONE);
    }

    /**
     * Builds the controls and lays them over the bottom of the VideoView's parent.
     */
    void setVideoView(VideoView view) {
        videoView = view;
        // Clears the controls of an earlier setVideoView, so a second call doesn't stack two bars.
        removeAllViews();
        LinearLayout bar = new LinearLayout(getContext());
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setBackgroundColor(Color.argb(0xB0, 0, 0, 0));
        titleView = new TextView(getContext());
        titleView.setTextColor(Color.WHITE);
        bar.addView(titleView);
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        seekBar = new SeekBar(getContext());
        seekBar.setMax(PROGRESS_MAX);
        seekBar.setOnSeekBarChangeListener(mSeekListener);
        row.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button ffwd = new Button(getContext());
        ffwd.setText(">>");
        ffwd.setOnClickListener(mFfwdListener);
        row.addView(ffwd);
        bar.addView(row);
        addView(bar);
        // Detaches first, because a view that has a parent can't be added to another one, and the
        // VideoView may have changed parents.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        // With no parent yet, the controller is not attached and stays off screen.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).addView(this, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
    }

    public void setTitle(String title) {
        // Before setVideoView there is no title view, so a title set then is dropped.
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Moves the seek bar to the playing position and returns that position in milliseconds.
     */
    public int setProgress() {
        // Returns 0 without touching the bar when no video is set or a drag is in progress.
        if (videoView == null || dragging) {
            return 0;
        }
        int position = videoView.getCurrentPosition();
        int duration = videoView.getDuration();
        // Duration is -1 before the video is prepared, and the check also avoids dividing by zero;
        // position 30000 of 120000 gives 250.
        if (duration > 0) {
            seekBar.setProgress((int) ((long) PROGRESS_MAX * position / duration));
        }
        return position;
    }

    /**
     * Shows the controls, kept up to date, for timeout milliseconds; 0 keeps them until hidden.
     */
    public void show(int timeout) {
        setVisibility(View.VISIBLE);
        // Removing before posting keeps a single progress loop, however often show is called.
        removeCallbacks(updateProgress);
        post(updateProgress);
        // A later show replaces any pending hide, so each touch restarts the timeout.
        removeCallbacks(hide);
        if (timeout > 0) {
            postDelayed(hide, timeout);
        }
    }

    private void hide() {
        setVisibility(View.GONE);
        removeCallbacks(updateProgress);
        removeCallbacks(hide);
    }
}
