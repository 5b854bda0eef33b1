// Stand-in for ExoPlayer 2.9's TrackGroupArray (a media player is a renderer; Maven Central serves no 2.9).
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
