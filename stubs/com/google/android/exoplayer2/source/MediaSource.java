// Stand-in for ExoPlayer 2.9's MediaSource (a media player is a renderer; Maven Central serves no 2.9).
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {
	/** Reads the media's duration, in milliseconds, from the media itself. */
	long readDurationMs() throws IOException;
}
