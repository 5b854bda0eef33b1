// Stand-in for ExoPlayer 2.9's SimpleExoPlayer (a media player is a renderer; Maven Central serves no 2.9).
// It renders nothing: it reads the media's duration, keeps the state and the position, and tells its listeners.
// The position moves only by seekTo.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer implements ExoPlayer {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<EventListener> listeners = new ArrayList<EventListener>();
	private MediaSource source;
	private int state = STATE_IDLE;
	private boolean playWhenReady;
	private long duration = C.TIME_UNSET;
	private long position;

	SimpleExoPlayer() {
	}

	@Override
	public void addListener(EventListener listener) {
		listeners.add(listener);
	}

	/** The source is read on the player's next turn of the main looper, as a real player reads it apart. */
	@Override
	public void prepare(final MediaSource mediaSource) {
		source = mediaSource;
		duration = C.TIME_UNSET;
		position = 0;
		setState(STATE_BUFFERING);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (source != mediaSource || state != STATE_BUFFERING)
					return;
				try {
					duration = mediaSource.readDurationMs();
					setState(STATE_READY);
				} catch (IOException e) {
					ExoPlaybackException error = new ExoPlaybackException(e);
					for (EventListener listener : new ArrayList<EventListener>(listeners))
						listener.onPlayerError(error);
					setState(STATE_IDLE);
				}
			}
		});
	}

	@Override
	public void setPlayWhenReady(boolean playWhenReady) {
		if (this.playWhenReady == playWhenReady)
			return;
		this.playWhenReady = playWhenReady;
		for (EventListener listener : new ArrayList<EventListener>(listeners))
			listener.onPlayerStateChanged(playWhenReady, state);
	}

	@Override
	public boolean getPlayWhenReady() {
		return playWhenReady;
	}

	@Override
	public void seekTo(long positionMs) {
		// Listeners hear onSeekProcessed at once in this stub, unlike ExoPlayer, which reports it
		// later, after its playback thread has handled the seek.
		position = positionMs;
		for (EventListener listener : new ArrayList<EventListener>(listeners))
			listener.onSeekProcessed();
		if ((state == STATE_READY || state == STATE_ENDED) && duration != C.TIME_UNSET)
			setState(position >= duration ? STATE_ENDED : STATE_READY);
	}

	/** reset also forgets the media and the position. */
	@Override
	public void stop(boolean reset) {
		if (reset) {
			source = null;
			duration = C.TIME_UNSET;
			position = 0;
		}
		setState(STATE_IDLE);
	}

	@Override
	public void release() {
		listeners.clear();
		source = null;
		state = STATE_IDLE;
	}

	@Override
	public long getDuration() {
		return duration;
	}

	@Override
	public long getCurrentPosition() {
		return position;
	}

	/** The whole media is read once the player is ready. */
	@Override
	public long getBufferedPosition() {
		return duration == C.TIME_UNSET ? 0 : duration;
	}

	@Override
	public int getBufferedPercentage() {
		return duration == C.TIME_UNSET ? 0 : 100;
	}

	private void setState(int newState) {
		if (state == newState)
			return;
		state = newState;
		for (EventListener listener : new ArrayList<EventListener>(listeners))
			listener.onPlayerStateChanged(playWhenReady, newState);
	}
}
