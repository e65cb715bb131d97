/*
 * Plays one brewing video full screen and closes itself when the video ends or the close button is
 * pressed. onCreate reads the launch Intent: on the CN flavor a "url" extra feeds a VideoView,
 * otherwise a "type" extra of YOUTUBE plus "video_id" start a YouTubePlayerView initialization
 * whose callback stores the player. The lifecycle methods share videoProgress and isReleased.
 * onPause and onStop record the position, and onStop releases the YouTube player. onResume then
 * either resumes the player, re-initializes it so loadVideo restarts from the saved millisecond,
 * or, for VideoView, seeks and waits for onPrepared to hide the loading dialog and start playback.
 */
package co.priveza.android.brewguide.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.dialog.LoadingDialog;
import co.priveza.android.brewguide.util.StringUtil;
import co.priveza.android.brewguide.util.Util;
import co.priveza.communications.scaleService.gatt.Log;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

public class PlayVideoActivity extends YouTubeBaseActivity implements View.OnClickListener,
        YouTubePlayer.OnInitializedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener{

    /**
     * Values are matched by name against the "type" Intent extra through valueOf; YOUTUBE is the
     * only player kind.
     */
    public enum Type {
        YOUTUBE
    }

    private ImageView imageView_close;
    private LoadingDialog loadingDialog;
    private YouTubePlayerView youTubePlayerView;
    private VideoView videoView;

    /**
     * Null until onInitializationSuccess hands over a player, and null again after onStop releases
     * it; onResume, onPause and onStop all check it before use.
     */
    private YouTubePlayer mYouTubePlayer;
    /**
     * YouTube video id read from the "video_id" extra; it is passed to loadVideo on every
     * successful initialization, including those started again after onStop.
     */
    private String video_id;
    /**
     * Playback position in milliseconds, saved in onPause and, for YouTube, in onStop. It is the
     * start time passed to YouTube loadVideo and the seek target for VideoView. -1 marks a position
     * that has already been applied.
     */
    private int videoProgress = 0;
    /**
     * Set once onStop has released the player. Before that, the first resume finds no player only
     * because the initialization started in onCreate has not reported back yet.
     */
    private boolean isReleased = false;
    private Type type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);
        // Created before iniView, so onDestroy finds a dialog even when iniView finishes the
        // activity because an extra is missing.
        loadingDialog = new LoadingDialog(this);
        iniView();
    }

    @Override
    protected void onResume() {
        // 中國版使用VideoView播放影片，國際版使用YouTubePlayerView
        if(Util.isFlavorCN()) {
            // Runs on every resume: it shows the loading dialog again and re-registers onPrepared,
            // which hides the dialog and starts playback once the VideoView is ready.
            loadVideo();
        }
        else {
            String apiKey = getString(R.string.youtube_api_key);
            try {
                // A player that was only paused, with onStop not reached, is simply resumed from
                // where onPause stopped it.
                if (mYouTubePlayer != null && !mYouTubePlayer.isPlaying()) {
                    mYouTubePlayer.play();
                } else if (mYouTubePlayer != null || isReleased) {
                    youTubePlayerView.initialize(apiKey, this);
                }
            } catch (Exception e) {
                Log.e("PlayVideoActivity", "onResume() error:" + e.toString());
                youTubePlayerView.initialize(apiKey, this);
            }
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        // The position is taken only while something is playing; a video that is already paused
        // keeps the value saved earlier.
        if (mYouTubePlayer != null && mYouTubePlayer.isPlaying()) {
            mYouTubePlayer.pause();
            videoProgress = mYouTubePlayer.getCurrentTimeMillis();
        }

        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
            videoProgress = videoView.getCurrentPosition();
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        // Because the player is released here, a return from the background always goes through
        // the re-initialization branch in onResume.
        if(mYouTubePlayer != null) {
            // A video the user paused keeps its place too.
            videoProgress = mYouTubePlayer.getCurrentTimeMillis();
            mYouTubePlayer.release();
            mYouTubePlayer = null;
        }
        isReleased = true;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed before the video was prepared, the dialog is still up.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    private void loadVideo() {
        loadingDialog.show();
        // Zero means there is nothing to restore and -1 means the saved position was already
        // applied, so only a positive value seeks. Example: pausing at 42000 ms stores 42000, the
        // next resume seeks to 42000 and sets -1, and a later resume does not seek again unless
        // onPause records a new position.
        if(videoProgress >0) {
            videoView.seekTo(videoProgress);
            videoProgress = -1;
        }
        // onPrepared dismisses the dialog shown above and starts the MediaPlayer.
        videoView.setOnPreparedListener(this);
    }

    private void iniView() {
        imageView_close = findViewById(R.id.imageView_close);
        imageView_close.setOnClickListener(this);

        // Each flavor needs its own extra: CN needs a non-empty "url" and the other flavor a
        // non-empty "type". Without it a toast is shown and the activity closes.
        if(Util.isFlavorCN()) {
            String url = getIntent().getStringExtra("url");
            if (!StringUtil.isNullOrEmpty(url)) {
                iniVideoView(url);
            } else {
                Toast.makeText(this, "Url is empty!", Toast.LENGTH_SHORT).show();
                back();
            }
        }
        else {
            if(!StringUtil.isNullOrEmpty(getIntent().getStringExtra("type"))) {
                // A non-empty value that names no Type constant makes valueOf throw
                // IllegalArgumentException.
                type = Type.valueOf(getIntent().getStringExtra("type"));

                switch (type) {
                    case YOUTUBE:
                        iniYoutubePlayerView();
                        break;
                }
            }
            else {
                Toast.makeText(this, "Get video failed, please try again.", Toast.LENGTH_SHORT).show();
                back();
            }
        }
    }

    private void iniVideoView(String url) {
        Uri uri = Uri.parse(url);
        videoView = findViewById(R.id.videoView);
        videoView.setVisibility(View.VISIBLE);
        videoView.setVideoURI(uri);
        videoView.setMediaController(new MediaController(this));
        // Reaching the end of the file closes the screen through onCompletion.
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Logs the general code what, then the detail code extra, each with a description
                // for the known MediaPlayer constants or as the raw number otherwise.
                switch (what) {
                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                        android.util.Log.e("text", "發生未知錯誤");
                        break;
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        android.util.Log.e("text", "媒體伺服器宕機");
                        break;
                    default:
                        android.util.Log.e("text", "onError : " + what);
                }
                switch (extra) {
                    case MediaPlayer.MEDIA_ERROR_MALFORMED:
                        android.util.Log.e("text", "位元流編碼標準或檔案不符合相關規範");
                        break;
                    case MediaPlayer.MEDIA_ERROR_IO:
                        android.util.Log.e("text", "檔案或網路相關的IO操作錯誤");
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                        android.util.Log.e("text", "位元流編碼標準或檔案符合相關規範,但媒體框架不支援該功能");
                        break;
                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                        android.util.Log.e("text", "操作超時");
                        break;
                    default:
                        android.util.Log.e("text", "onError : " + extra);
                }
                // Returning false reports the error as not handled, leaving the rest of the
                // handling to VideoView.
                return false;
            }

        });
    }

    private void iniYoutubePlayerView() {
        String apiKey = getString(R.string.youtube_api_key);

        youTubePlayerView = findViewById(R.id.youTubePlayerView);
        youTubePlayerView.setVisibility(View.VISIBLE);

        video_id = getIntent().getStringExtra("video_id");
        // The result arrives later in this activity's onInitializationSuccess or
        // onInitializationFailure.
        youTubePlayerView.initialize(apiKey, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageView_close:
                back();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity, and back() then applies the fade and zoom
        // transition.
        super.onBackPressed();
        this.back();
    }

    private void back() {
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.zoom_out);
    }

    /**
     * Only the end of the video has an effect: onVideoEnded closes the activity, and the other
     * callbacks are left empty.
     */
    private YouTubePlayer.PlayerStateChangeListener playerStateChangeListener = new YouTubePlayer.PlayerStateChangeListener() {
        @Override
        public void onLoading() {

        }

        @Override
        public void onLoaded(String videoId) {

        }

        @Override
        public void onAdStarted() {

        }

        @Override
        public void onVideoStarted() {

        }

        @Override
        public void onVideoEnded() {
            back();
        }

        @Override
        public void onError(YouTubePlayer.ErrorReason errorReason) {

        }
    };

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean restored) {
        youTubePlayer.setFullscreen(true);
        // This flag lets the player hide and show the system bars while it is full screen.
        youTubePlayer.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_SYSTEM_UI);
        youTubePlayer.setPlayerStateChangeListener(playerStateChangeListener);
        youTubePlayer.loadVideo(video_id, videoProgress);
        mYouTubePlayer = youTubePlayer;
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        back();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The check covers a prepare that happens while the dialog is not showing.
        if(loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        mp.start();
    }
}
