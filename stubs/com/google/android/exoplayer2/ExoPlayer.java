// Stand-in for ExoPlayer 2.9's ExoPlayer interface (a media player is a renderer; Maven Central serves no 2.9).
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

public interface ExoPlayer extends Player {
	/** Goes to STATE_BUFFERING, then reads the source's duration and goes to STATE_READY. */
	void prepare(MediaSource mediaSource);
}
