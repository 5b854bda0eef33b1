// Stand-in for Corona's CoronaRuntimeTaskDispatcher (Corona's runtime is the host program): runs tasks on the
// runtime's next frame, that is, posted to the main looper; a task whose runtime has exited is dropped.
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.LuaState;

public class CoronaRuntimeTaskDispatcher {
	private final LuaState luaState;

	public CoronaRuntimeTaskDispatcher(LuaState luaState) {
		this.luaState = luaState;
	}

	public void send(final CoronaRuntimeTask task) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				CoronaRuntime runtime = CoronaRuntime.of(luaState);
				if (runtime != null)
					task.executeUsing(runtime);
			}
		});
	}
}
