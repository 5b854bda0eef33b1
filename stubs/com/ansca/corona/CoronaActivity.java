// Stand-in for Corona's CoronaActivity (Corona's runtime is the host program): an Activity whose content view is
// the overlay that plugins add their views to, and which owns the Corona runtime.
package com.ansca.corona;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.security.Security;

import keystore.AndroidKeyStoreProvider;

public class CoronaActivity extends Activity {
	private FrameLayout overlayView;
	private CoronaRuntime runtime;
	private boolean suspended;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android installs its key store at start; the stand-in for it is installed here.
		if (Security.getProvider(AndroidKeyStoreProvider.NAME) == null)
			Security.addProvider(new AndroidKeyStoreProvider());
		overlayView = new FrameLayout(this);
		setContentView(overlayView);
		CoronaEnvironment.activity = this;
		runtime = new CoronaRuntime();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (suspended)
			runtime.resume();
		suspended = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		suspended = true;
		runtime.suspend();
	}

	@Override
	protected void onDestroy() {
		runtime.exit();
		if (CoronaEnvironment.activity == this)
			CoronaEnvironment.activity = null;
		super.onDestroy();
	}

	public CoronaRuntime getRuntime() {
		return runtime;
	}

	public FrameLayout getOverlayView() {
		return overlayView;
	}

	/** Content units are taken as pixels. */
	public Point convertCoronaPointToAndroidPoint(int x, int y) {
		return new Point(x, y);
	}

	public CoronaRuntimeTaskDispatcher getRuntimeTaskDispatcher() {
		return new CoronaRuntimeTaskDispatcher(runtime.getLuaState());
	}
}
