// Stand-in for Corona's CoronaRuntime (Corona's runtime is the host program): the Lua state, plugin loading on
// require "plugin.<name>", running a main.lua, and telling the runtime listeners of the runtime's life.
package com.ansca.corona;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

public class CoronaRuntime {
	private static final Map<LuaState, CoronaRuntime> running = new WeakHashMap<LuaState, CoronaRuntime>();

	private final LuaState luaState = new LuaState();

	CoronaRuntime() {
		// require "plugin.<name>" finds the class plugin.<name>.LuaLoader and invokes a new instance of it.
		luaState.getGlobal("package");
		luaState.getField(-1, "searchers");
		int last = luaState.length(-1);
		luaState.pushJavaFunction(new JavaFunction() {
			@Override
			public int invoke(LuaState L) {
				String name = L.checkString(1);
				try {
					Class<?> loader = Class.forName(name + ".LuaLoader");
					L.pushJavaFunction((JavaFunction) loader.getDeclaredConstructor().newInstance());
				} catch (ClassNotFoundException e) {
					L.pushString("\n\tno class '" + name + ".LuaLoader'");
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
				return 1;
			}
		});
		luaState.rawSet(-2, last + 1);
		luaState.pop(2);
		running.put(luaState, this);
	}

	static CoronaRuntime of(LuaState L) {
		return running.get(L);
	}

	public LuaState getLuaState() {
		return luaState;
	}

	/** Runs the Lua file at path as the app's main.lua. */
	public void run(String path) throws IOException {
		for (CoronaRuntimeListener listener : listeners())
			listener.onLoaded(this);
		try (InputStream in = new FileInputStream(path)) {
			luaState.load(in, path, "t");
		}
		luaState.call(0, 0);
		for (CoronaRuntimeListener listener : listeners())
			listener.onStarted(this);
	}

	void suspend() {
		for (CoronaRuntimeListener listener : listeners())
			listener.onSuspended(this);
	}

	void resume() {
		for (CoronaRuntimeListener listener : listeners())
			listener.onResumed(this);
	}

	void exit() {
		for (CoronaRuntimeListener listener : listeners())
			listener.onExiting(this);
		CoronaEnvironment.listeners.clear();
		running.remove(luaState);
	}

	private static ArrayList<CoronaRuntimeListener> listeners() {
		return new ArrayList<CoronaRuntimeListener>(CoronaEnvironment.listeners);
	}
}
