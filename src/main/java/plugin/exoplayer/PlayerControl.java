package plugin.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ansca.corona.CoronaEnvironment;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

/**
 * Wraps one ExoPlayer instance and its PlayerView placed on the Corona overlay view. After
 * release() the view field is null, so view-based methods must not be called again.
 */
public class PlayerControl {

    private ExoPlayer exoPlayer;
    private PlayerView exoPlayerView;

    private Integer mTop;
    private Integer mLeft;
    private Integer mWidth;
    private Integer mHeight;

    /**
     * Lua listener reference for phase events. While it is null, dispatchEvent returns early and
     * state changes go unreported.
     */
    private Integer mListener;

    private final DefaultBandwidthMeter mBandwidthMeter;

    private final long id;

    public PlayerControl(long id, int top, int left, int width, int height) {

        RBUtils.print("on PlayerControl");

        RBUtils.print("top=" + top);
        RBUtils.print("left=" + left);

        // Initialize Exoplayer with no overrided values
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        // The adaptive selector and the data sources built in load() share one bandwidth meter, so
        // measured throughput drives track choice.
        TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        // Create default player and exo player view
        Context context = CoronaEnvironment.getApplicationContext();
        exoPlayer = ExoPlayerFactory.newSimpleInstance(context, trackSelector);
        exoPlayerView = new PlayerView(context);

        // Create the layout to add the player view
        // We want to use coordinates and dimensions as defined on lua
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(width, height);
        // Margins place the view's top-left corner at the given pixel values. move() and animate()
        // later treat coordinates as centers instead.
        layout.topMargin = top;
        layout.leftMargin = left;
        // The view is added before setPlayer so it is already in the overlay when the player
        // attaches its surface.
        CoronaEnvironment.getCoronaActivity().getOverlayView().addView(exoPlayerView, layout);

        exoPlayerView.setPlayer(exoPlayer);

        mBandwidthMeter = bandwidthMeter;

        this.id = id;

        mTop = top;
        mLeft = left;
        mWidth = width;
        mHeight = height;

        SurfaceView sv = (SurfaceView) exoPlayerView.getVideoSurfaceView();
        // Puts the video surface above the window, including the Corona GL surface. The cast
        // assumes the PlayerView uses a SurfaceView, not a TextureView.
        sv.setZOrderOnTop(true);

        exoPlayer.addListener(new Player.EventListener() {
            // This overload has no @Override and no reason argument. The three-argument overload
            // is the one that logs.
            public void onTimelineChanged(Timeline timeline, Object manifest) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                RBUtils.print("on LoadingChanged - isLoading=" + isLoading);
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, final int playbackState) {

                RBUtils.print("onPlayerStateChanged=" + playbackState);

                // Any state outside the four known constants is reported as "n/a".
                String phase = "n/a";

                switch (playbackState) {
                    case Player.STATE_IDLE:
                        phase = "idle";
                        break;
                    case Player.STATE_BUFFERING:
                        phase = "buffering";
                        break;
                    case Player.STATE_READY:
                        phase = "ready";
                        break;
                    case Player.STATE_ENDED:
                        phase = "ended";
                        break;
                }

                // Every state change is forwarded as a "phase" field, for example playbackState
                // STATE_READY sends phase="ready".
                RBUtils.dispatchEvent(mListener, "phase", phase);

            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
                RBUtils.print("onRepeatModeChanged - repeatMode=" + repeatMode);
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                RBUtils.print("on onShuffleModeEnabledChanged - shuffleModeEnabled=" + shuffleModeEnabled);
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                RBUtils.print("on onPlayerError - error " + error.toString());
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
                // This logs position discontinuities, although the message reads as an error.
                RBUtils.print("on onPlayerError - reason=" + reason);
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters params) {

            }

            @Override
            public void onSeekProcessed() {
                RBUtils.print("on onSeekProcessed");
            }

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                RBUtils.print("on onTimelineChanged - reason=" + reason);
            }

        });

    }

    /**
     * Treats x and y as the view's center. For example, with a width of 200 and x=300, setX gets
     * 200. Before the first layout the width and height are 0, so x becomes the left edge.
     */
    public void move(float x, float y) {

        RBUtils.print("on move");

        int w = exoPlayerView.getWidth();
        int h = exoPlayerView.getHeight();

        RBUtils.print("to X=" + x);
        RBUtils.print("to Y=" + y);

        exoPlayerView.setX((int) (x - w * 0.5));
        exoPlayerView.setY((int) (y - h * 0.5));

    }

    /**
     * Arguments are center coordinates in Android pixels. A null x, y, width or height keeps the
     * view's current center or size.
     */
    public void animate(Integer x, Integer y, Integer width, Integer height, Double duration) {

        if (x == null) x = (int) (exoPlayerView.getX() + exoPlayerView.getWidth() * 0.5);
        if (y == null) y = (int) (exoPlayerView.getY() + exoPlayerView.getHeight() * 0.5);
        if (width == null) width = exoPlayerView.getWidth();
        if (height == null) height = exoPlayerView.getHeight();

        RBUtils.print("on animate");

        RBUtils.print("to X=" + x);
        RBUtils.print("to Y=" + y);
        RBUtils.print("to Width=" + width);
        RBUtils.print("to Height=" + height);

        if (duration == null) {
            duration = 0.0;
        }

        // Truncates the duration to whole milliseconds for the Animation. A null duration means 0,
        // which applies the change at once.
        Integer durationInt = duration.intValue();

        // Our Lua coordinates we get are based on the center of the element
        // while android is based on top-left,
        // so we need to change the calculation to consider the center
        int left = (int) (x - width * 0.5);
        // Example: x=540 and width=1080 give left=0.
        int top = (int) (y - height * 0.5);

        // Start the animation
        MyAnimation anim = new MyAnimation(exoPlayerView, left, top, width, height);
        anim.setDuration(durationInt);
        exoPlayerView.startAnimation(anim);
    }

    public void showFullScreen(Integer duration) {
        int x;
        int y;

        // Get the Android's display metrics so we can get the screen dimensions.
        Display display = ((WindowManager) CoronaEnvironment.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        // These are the raw display pixels from the deprecated Display getters. Values may exclude
        // system bars depending on device.
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();

        // 100% mode
        x = (int) (screenWidth * 0.5);
        y = (int) (screenHeight * 0.5);
        // This unboxes duration, so a null duration throws here rather than defaulting to 0 as in
        // animate().
        animate(x, y, screenWidth, screenHeight, duration.doubleValue());
    }

    public boolean isFullScreen() {

        // Get the Android's display metrics so we can get the screen dimensions.
        Display display = ((WindowManager) CoronaEnvironment.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();

        // Based on the layoutWidth and layoutHeight decide
        // if we are full screen or not.
        int layoutWidth = exoPlayerView.getWidth();
        int layoutHeight = exoPlayerView.getHeight();

        // Full screen when either dimension is within 1 pixel of the screen. A view matching only
        // the width therefore counts as full screen.
        return screenWidth - layoutWidth < 2 ||
                screenHeight - layoutHeight < 2;
    }

    public PlayerView getView() {
        return exoPlayerView;
    }

    public long getId() {
        return id;
    }

    public void setListener(int fn) {
        this.mListener = fn;
    }

    public Integer getListener() {
        return this.mListener;
    }

    /**
     * type is compared case-insensitively. "mp4" uses the extractor source and "hls" uses the HLS
     * source. Any other type prepares nothing and leaves the previous media in place. A null type
     * throws.
     */
    public void load(String url, String type) {
        Uri uri = Uri.parse(url);

        Context context = CoronaEnvironment.getApplicationContext();
        // The user agent string is derived from the application name plus the given tag.
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context,
                Util.getUserAgent(context, "Plugin-ExoPlayer"), mBandwidthMeter);

        if (type.equalsIgnoreCase("mp4")) {
            MediaSource videoSource = new ExtractorMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(uri);
            exoPlayer.prepare(videoSource);
        } else if (type.equalsIgnoreCase("hls")) {
            MediaSource videoSource = new HlsMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(uri);
            exoPlayer.prepare(videoSource);
        }

    }

    public int getAudioSessionId() {
        throw new UnsupportedOperationException();
    }

    public int getBufferedPercentage() {
        return exoPlayer.getBufferedPercentage();
    }

    public Long getBufferedPosition() {
        return exoPlayer.getBufferedPosition();

    }

    public Long getCurrentPosition() {
        // The duration is unknown until the timeline is ready, so the position is reported as null
        // then rather than as a meaningless value.
        if (exoPlayer.getDuration() == C.TIME_UNSET) {
            return null;
        }

        return exoPlayer.getCurrentPosition();

    }

    public Long getDuration() {
        if (exoPlayer.getDuration() == C.TIME_UNSET) {
            return null;
        }

        return exoPlayer.getDuration();

    }

    public boolean isAutoPlay() {
        return exoPlayer.getPlayWhenReady();
    }

    public void play() {
        exoPlayer.setPlayWhenReady(true);
    }

    public void pause() {
        exoPlayer.setPlayWhenReady(false);
    }

    public void stop() {
        // false keeps the playlist and position so playback can be prepared again. stopAndReset
        // passes true to clear them.
        exoPlayer.stop(false);
    }

    public void stopAndReset() {
        exoPlayer.stop(true);
    }

    public void setVisibility(Boolean visibility) {
        exoPlayerView.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
    }

    public void hideSubtitles() {
        // Subtitles are hidden through alpha only, so the view keeps its layout and still receives
        // cues.
        exoPlayerView.getSubtitleView().setAlpha(0f);
    }

    public void showSubtitles() {
        exoPlayerView.getSubtitleView().setAlpha(1f);
    }

    public void hideController() {
        exoPlayerView.hideController();
    }

    public void showController() {
        exoPlayerView.showController();
    }

    public void setUseController(boolean show) {
        exoPlayerView.setUseController(show);
    }

    public boolean canPause() {
        return true;
    }

    public boolean canSeekBackward() {
        return true;
    }

    public boolean canSeekForward() {
        return true;
    }

    public void setControllerHideOnTouch(boolean hide) {
        exoPlayerView.setControllerHideOnTouch(hide);
    }

    public void seekTo(int seek) {

        long newPosition;

        // With an unknown duration, seeking always goes to 0. Otherwise the target is clamped to
        // the range 0 to duration, for example seek=-5 becomes 0.
        if (exoPlayer.getDuration() == C.TIME_UNSET) {
            newPosition = 0;
        } else {
            newPosition = Math.min(Math.max(0, seek), getDuration());
        }

        exoPlayer.seekTo(newPosition);
    }

    public void setScaleMode(String scaleMode) {

        int scale;

        switch (scaleMode) {
            case "fit":
                // This mode scales the view to fit the video,
                // leaving horizontal or vertical black bars in the case
                // that the aspect ratios of the video and view do not match.
                scale = AspectRatioFrameLayout.RESIZE_MODE_FIT;
                break;
            case "fill":
                // The surface view is stretched in its entirety so that the video fills the view.
                // This may distort the video if its aspect ratio does not match the view.
                scale = AspectRatioFrameLayout.RESIZE_MODE_FILL;
                break;
            case "fixedHeight":
                // The height is fixed and the width is increased or decreased to maintain the aspect ratio of the video.
                scale = AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT;
                break;
            case "fixedWidth":
                // The width is fixed and the height is increased or decreased to maintain the aspect ratio of the video.
                scale = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH;
                break;
            case "zoom":
                // The video keeps its aspect ratio and is enlarged to cover the whole view.
                scale = AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
                break;
            default:
                // Unknown mode names fall back to fit. A null name throws in the string switch.
                scale = AspectRatioFrameLayout.RESIZE_MODE_FIT;
                break;
        }

        exoPlayerView.setResizeMode(scale);

    }

    public void release() {
        // The player is stopped before release. The view is hidden and removed from the overlay,
        // and the exoPlayer field is kept, so this instance cannot be reused.
        stop();
        exoPlayer.release();
        exoPlayerView.getVideoSurfaceView().setVisibility(View.GONE);
        exoPlayerView.setVisibility(View.GONE);
        CoronaEnvironment.getCoronaActivity().getOverlayView().removeView(exoPlayerView);
        exoPlayerView = null;
    }

}
