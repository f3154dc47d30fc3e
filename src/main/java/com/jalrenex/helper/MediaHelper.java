/*
 * Wraps one MediaPlayer that plays an audio clip from a URL or a local file and reports its
 * position and duration, for example for a seek bar. Starting a clip always stops and releases the
 * previous player first, so only one player exists at a time. The player field is null whenever
 * nothing is loaded, and the query methods then return 0 or false.
 */
package com.jalrenex.helper;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;

/**
 * One audio player per list row. The play button's selected state belongs to the adapter and is
 * not changed here; the button only keeps the screen on while its clip plays.
 */
public class MediaHelper {
    private Context context;
    private MediaPlayer player;

    public MediaHelper(Context context) {
        this.context = context;
    }

    public void startPlayingURL(String url, ImageView playBtn) {
        start(Uri.parse(url), playBtn);
    }

    public void startPlaying(File file, ImageView playBtn) {
        start(Uri.fromFile(file), playBtn);
    }

    /**
     * Prepares synchronously, so getDuration is valid as soon as this returns.
     */
    private void start(Uri source, final ImageView playBtn) {
        // Releases any earlier player before the new one is created.
        stopPlaying(playBtn);
        player = new MediaPlayer();
        // When the clip ends the player is kept, so getDuration and seeking still work until
        // stopPlaying or the next start.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playBtn.setKeepScreenOn(false);
            }
        });
        try {
            player.setDataSource(context, source);
            // prepare blocks the calling thread; for a URL this includes network buffering.
            player.prepare();
            player.start();
            playBtn.setKeepScreenOn(true);
        } catch (Exception e) {
            Log.e("MediaHelper", "Cannot play " + source + ": " + e);
            // A failed source leaves player null, so later calls behave as if nothing were loaded.
            player.release();
            player = null;
        }
    }

    public void stopPlaying(ImageView playBtn) {
        if (player != null) {
            if (player.isPlaying())
                player.stop();
            player.release();
            player = null;
        }
        // Screen-on is cleared even when no player exists.
        playBtn.setKeepScreenOn(false);
    }

    public int getDuration() {
        // Duration is in milliseconds.
        return player == null ? 0 : player.getDuration();
    }

    public int getCurrentPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * ms is in milliseconds; the call is ignored when nothing is loaded.
     */
    public void setSeekPosition(int ms) {
        if (player != null)
            player.seekTo(ms);
    }
}
