// Stand-in for ExoPlayer 2.9's AdaptiveTrackSelection (a media player is a renderer; Maven Central serves no 2.9).
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public final class AdaptiveTrackSelection implements TrackSelection {
	public static final class Factory implements TrackSelection.Factory {
		/**
		 * The meter is ignored here; ExoPlayer's factory adapts to it.
		 */
		public Factory(DefaultBandwidthMeter bandwidthMeter) {
		}
	}
}
