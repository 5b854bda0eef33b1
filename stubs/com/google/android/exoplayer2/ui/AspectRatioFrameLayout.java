// Stand-in for ExoPlayer 2.9's AspectRatioFrameLayout (a media player is a renderer; Maven Central serves no 2.9).
// It keeps the resize mode; with no video frames to measure, it lays its child out as a FrameLayout does.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.widget.FrameLayout;

public final class AspectRatioFrameLayout extends FrameLayout {
	public static final int RESIZE_MODE_FIT = 0;
	public static final int RESIZE_MODE_FIXED_WIDTH = 1;
	public static final int RESIZE_MODE_FIXED_HEIGHT = 2;
	public static final int RESIZE_MODE_FILL = 3;
	public static final int RESIZE_MODE_ZOOM = 4;

	private int resizeMode = RESIZE_MODE_FIT;

	public AspectRatioFrameLayout(Context context) {
		super(context);
	}

	/**
	 * Only stored here; ExoPlayer's layout resizes its child by this mode.
	 */
	public void setResizeMode(int resizeMode) {
		this.resizeMode = resizeMode;
	}

	public int getResizeMode() {
		return resizeMode;
	}
}
