// Stand-in for ExoPlayer 2.9's PlayerView (a media player is a renderer; Maven Central serves no 2.9).
// It holds an AspectRatioFrameLayout around a SurfaceView, a subtitle view, and a controller that shows as a
// plain dark pane; a touch shows the controller, or hides it where hide-on-touch is set.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {
	private final AspectRatioFrameLayout contentFrame;
	private final SurfaceView surfaceView;
	private final View subtitleView;
	private final View controller;
	private Player player;
	private boolean useController = true;
	private boolean controllerHideOnTouch = true;

	public PlayerView(Context context) {
		super(context);
		contentFrame = new AspectRatioFrameLayout(context);
		surfaceView = new SurfaceView(context);
		contentFrame.addView(surfaceView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(contentFrame, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		subtitleView = new View(context);
		addView(subtitleView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		controller = new View(context);
		controller.setBackgroundColor(0x80000000);
		controller.setVisibility(GONE);
		addView(controller, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	public void setPlayer(Player player) {
		// Only stored in this stub; ExoPlayer's view also attaches its surface and controller to
		// the player.
		this.player = player;
	}

	public View getVideoSurfaceView() {
		return surfaceView;
	}

	public View getSubtitleView() {
		return subtitleView;
	}

	public void setResizeMode(int resizeMode) {
		contentFrame.setResizeMode(resizeMode);
	}

	/** Shows the controller while it is in use and a player is set. */
	public void showController() {
		// Once shown, it stays until hidden; ExoPlayer's controller can hide itself after a
		// timeout.
		if (useController && player != null)
			controller.setVisibility(VISIBLE);
	}

	public void hideController() {
		controller.setVisibility(GONE);
	}

	public void setUseController(boolean useController) {
		this.useController = useController;
		if (!useController)
			hideController();
	}

	public void setControllerHideOnTouch(boolean controllerHideOnTouch) {
		this.controllerHideOnTouch = controllerHideOnTouch;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!useController || player == null || event.getActionMasked() != MotionEvent.ACTION_DOWN)
			return false;
		if (controller.getVisibility() != VISIBLE)
			showController();
		else if (controllerHideOnTouch)
			hideController();
		return true;
	}
}
