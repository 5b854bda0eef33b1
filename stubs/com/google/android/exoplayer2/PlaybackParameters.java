// Stand-in for ExoPlayer 2.9's PlaybackParameters (a media player is a renderer; Maven Central serves no 2.9).
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
