// Stand-in for Corona's CoronaEnvironment (Corona's runtime is the host program): the activity, the application
// context and the runtime listeners.
package com.ansca.corona;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class CoronaEnvironment {
	static CoronaActivity activity;
	static final List<CoronaRuntimeListener> listeners = new ArrayList<CoronaRuntimeListener>();

	private CoronaEnvironment() {
	}

	public static CoronaActivity getCoronaActivity() {
		return activity;
	}

	public static Context getApplicationContext() {
		return activity == null ? null : activity.getApplicationContext();
	}

	public static void addRuntimeListener(CoronaRuntimeListener listener) {
		listeners.add(listener);
	}
}
