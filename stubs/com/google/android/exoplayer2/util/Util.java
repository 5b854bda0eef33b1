// Stand-in for ExoPlayer 2.9's Util (a media player is a renderer; Maven Central serves no 2.9).
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.os.Build;

public final class Util {
	private Util() {
	}

	public static String getUserAgent(Context context, String applicationName) {
		// ExoPlayer's string also carries the app's version and the library's tag; this one leaves
		// them out.
		return applicationName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
	}
}
