// Stand-in for the YouTube Android Player API: a view whose player keeps a video's state and plays nothing.
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;

public class YouTubePlayerView extends ViewGroup implements YouTubePlayer.Provider {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    /**
     * Hands out a new player on the main thread, after the caller has returned.
     */
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerView.this, new Player(), false);
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    /**
     * The position runs on the uptime clock while playing; a loaded video starts playing.
     */
    private class Player implements YouTubePlayer {

        private String videoId;
        private boolean playing;
        private boolean fullscreen;
        private int fullscreenControlFlags;
        /** Position when playing last started or stopped. */
        private int positionMillis;
        private long startedAt;
        private PlayerStateChangeListener listener;

        @Override
        public void loadVideo(final String videoId, int timeMillis) {
            this.videoId = videoId;
            playing = false;
            positionMillis = timeMillis;
            if (listener != null) {
                listener.onLoading();
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A later loadVideo or release replaces this load.
                    if (listener == null || !TextUtils.equals(videoId, Player.this.videoId)) {
                        return;
                    }
                    if (TextUtils.isEmpty(videoId)) {
                        listener.onError(ErrorReason.NOT_PLAYABLE);
                        return;
                    }
                    listener.onLoaded(videoId);
                    play();
                    // What a real player would show on screen, for a reader of the log.
                    Log.i("YouTubePlayer", "playing " + videoId + " at " + positionMillis + " ms");
                    listener.onVideoStarted();
                }
            });
        }

        @Override
        public void play() {
            if (!playing && !TextUtils.isEmpty(videoId)) {
                playing = true;
                startedAt = SystemClock.uptimeMillis();
            }
        }

        @Override
        public void pause() {
            positionMillis = getCurrentTimeMillis();
            playing = false;
        }

        @Override
        public boolean isPlaying() {
            return playing;
        }

        @Override
        public int getCurrentTimeMillis() {
            return playing ? positionMillis + (int) (SystemClock.uptimeMillis() - startedAt) : positionMillis;
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            this.fullscreen = fullscreen;
        }

        @Override
        public void setFullscreenControlFlags(int flags) {
            fullscreenControlFlags = flags;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            this.listener = listener;
        }

        @Override
        public void release() {
            pause();
            videoId = null;
            listener = null;
        }
    }
}
