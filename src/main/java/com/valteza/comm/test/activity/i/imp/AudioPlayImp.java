/*
 * Plays audio from local files or from http, https and ftp URLs; a URL is first downloaded into an
 * audio folder under the app cache and played from there. One MediaPlayer handles playback and a
 * second one only measures durations, so a duration lookup does not disturb the track that is
 * playing. Download progress flows back through progress() to the listener registered for that
 * URL. The end of playback, an error or an explicit stop reaches the active StopListener through
 * noticeStop, which fires it at most once. onDestroy must be called to release both players.
 */
package com.valteza.comm.test.activity.i.imp;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;

import com.valteza.comm.net.imp.AudioDownloadManager;
import com.valteza.comm.test.activity.i.AudioPlay;
import com.valteza.comm.util.Md5FileNameGenerator;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AudioPlayImp implements AudioPlay, OnCompletionListener, OnErrorListener, AudioDownloadManager.PrepareListener {

    Context context;
    MediaPlayer mediaPlayer, durationMediaPlayer;
    /**
     * Keyed by URL, so a second prepare for the same URL replaces the earlier listener.
     */
    Map<String, PrepareListener> prepareListeners = new HashMap<String, PrepareListener>();
    AudioPlay.StopListener mStopListener;
    /**
     * Caches successful duration lookups under the path the caller passed, not the resolved cache
     * file.
     */
    private Map<String, Long> durationMap = new HashMap<String, Long>();

    public AudioPlayImp(Context context) {
        this.context = context;
    }

    @Override
    public void prepare(final String path, final PrepareListener prepareListener) {
        // Only URLs are prepared. A local path starts no download, and its listener is never
        // called.
        if (isUrl(path)) {
            prepareListeners.put(path, prepareListener);
            AudioDownloadManager.getInstance().download(path, getDestPath(path), this);
        }
    }

    @Override
    public void progress(String path, String destPath, int percent) {
        if (prepareListeners.containsKey(path)) {
            prepareListeners.get(path).progress(path, percent);
            // The listener is dropped once the download reports 100 percent, so later reports for
            // that URL are ignored until it is prepared again.
            if (percent >= 100) {
                prepareListeners.remove(path);
            }
        }
    }

    @Override
    public boolean isPrepare(String path) {
        if (isUrl(path)) {
            return AudioDownloadManager.getInstance().isDownload(path, getDestPath(path));
        } else {
            return new File(path).exists();
        }
    }

    @Override
    public void play(final String path_, final StopListener stopListener) {
        String path = path_;
        if (isUrl(path)) {
            // A URL is played from its cached download, so it plays only after prepare has
            // finished fetching it.
            path = getDestPath(path);
        }
        if (new File(path).exists()) {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnErrorListener(this);
            } else {
                // An existing player is reset so it can take a new data source.
                mediaPlayer.reset();
            }
            mediaPlayer.setOnPreparedListener(new OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The new stop listener becomes the active one only once the source is
                    // prepared, so a failure before that leaves the previous listener stored.
                    mStopListener = stopListener;
                }
            });
            try {
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                // On failure the new listener is called directly, because noticeStop would only
                // reach the previously stored one.
                stopListener.stop();
            } catch (SecurityException e) {
                e.printStackTrace();
                stopListener.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                stopListener.stop();
            } catch (IOException e) {
                e.printStackTrace();
                stopListener.stop();
            }
        } else if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            noticeStop();
        }
    }

    @Override
    public void stop(String path) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            noticeStop();
        }
    }

    @Override
    public long getDuration(String path) {
        if (durationMap.containsKey(path)) {
            return durationMap.get(path);
        }
        // -1 marks a failed lookup. It is not cached, so the next call retries.
        long duration = -1;
        String playData = path;
        // A URL whose download is not finished is passed to setDataSource unchanged, so the
        // duration is read from the remote source.
        if (isUrl(path) && isPrepare(path)) {
            playData = getDestPath(path);
        }
        if (durationMediaPlayer == null) {
            durationMediaPlayer = new MediaPlayer();
        } else {
            durationMediaPlayer.reset();
        }
        try {
            durationMediaPlayer.setDataSource(playData);
            durationMediaPlayer.prepare();
            duration = durationMediaPlayer.getDuration();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (duration != -1) durationMap.put(path, duration);
        return duration;
    }

    /**
     * Releases both players; the helper is not used after its activity is destroyed.
     */
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (durationMediaPlayer != null) {
            durationMediaPlayer.release();
        }
        mediaPlayer = null;
        durationMediaPlayer = null;
    }

    private boolean isUrl(String path) {
        return path.toLowerCase().startsWith("http://") || path.toLowerCase().startsWith("https://")
                || path.toLowerCase().startsWith("ftp://");
    }

    public String getDestPath(String url) {
        // Maps a URL to cacheDir/audio/ plus the name Md5FileNameGenerator produces, so the same
        // URL always maps to the same cached file.
        return new File(new File(context.getCacheDir(), "audio"), new Md5FileNameGenerator().generate(url)).getAbsolutePath();
    }

    private void noticeStop() {
        if (mStopListener != null) {
            mStopListener.stop();
            mStopListener = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        noticeStop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer follow up with onCompletion. noticeStop has already
        // cleared the listener by then, so it still fires only once.
        noticeStop();
        return false;
    }


}
