/*
 * Animates a view linearly from the position and size it has when constructed to target values.
 * Each frame writes the interpolated width and height into the view's layout params, sets x and y,
 * and then requests a layout.
 */
package plugin.exoplayer;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import static plugin.exoplayer.RBUtils.print;

public class MyAnimation extends Animation {

	private View mView;
	private int mStartWidth, mTargetWidth, mStartHeight, mTargetHeight;
	private float mStartX, mTargetX, mStartY, mTargetY;

	/**
	 * Start values are read from the view here. A view that has not yet been laid out reports a
	 * width and height of 0.
	 */
	public MyAnimation(View view, float targetX, float targetY, int targetWidth, int targetHeight) {
		mView = view;
		mTargetWidth = targetWidth;
		mStartWidth = view.getWidth();
		mTargetHeight = targetHeight;
		mStartHeight = view.getHeight();
		mTargetX = targetX;
		mStartX = view.getX();
		mTargetY = targetY;
		mStartY = view.getY();
		print("mStartX=" + mStartX);
		print("mTargetX=" + mTargetX);
		print("mStartY=" + mStartY);
		print("mTargetY=" + mTargetY);
		print("mStartWidth=" + mStartWidth);
		print("mTargetWidth=" + mTargetWidth);
		print("mStartHeight=" + mStartHeight);
		print("mTargetHeight=" + mTargetHeight);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation) {
		// For example, a start width of 100, a target of 300 and a time of 0.5 give 200. The int
		// cast truncates any fraction.
		int width = mStartWidth  + (int) ((mTargetWidth - mStartWidth) * interpolatedTime);
		int height = mStartHeight  + (int) ((mTargetHeight - mStartHeight) * interpolatedTime);
		float x = mStartX + ((mTargetX - mStartX) * interpolatedTime);
		float y = mStartY + ((mTargetY - mStartY) * interpolatedTime);
		mView.getLayoutParams().width = width;
		mView.getLayoutParams().height = height;
		mView.setX(x);
		mView.setY(y);
		// Setting layout params fields alone does not trigger a new measure and layout pass.
		mView.requestLayout();
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}

}
