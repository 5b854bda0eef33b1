// Stand-in for Corona's CoronaLua helpers (Corona's runtime is the host program): listener references and events.
package com.ansca.corona;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

public final class CoronaLua {
	public static final int REFNIL = -1;

	private CoronaLua() {
	}

	/** A function, or a table holding a function under the event's name. */
	public static boolean isListener(LuaState L, int index, String eventName) {
		if (L.type(index) == LuaType.FUNCTION)
			return true;
		if (L.type(index) != LuaType.TABLE)
			return false;
		L.getField(index, eventName);
		boolean isFunction = L.type(-1) == LuaType.FUNCTION;
		L.pop(1);
		return isFunction;
	}

	public static int newRef(LuaState L, int index) {
		L.pushValue(index);
		return L.ref(LuaState.REGISTRYINDEX);
	}

	public static void deleteRef(LuaState L, int ref) {
		L.unref(LuaState.REGISTRYINDEX, ref);
	}

	/** Pushes an event table with its name set. */
	public static void newEvent(LuaState L, String eventName) {
		L.newTable(0, 1);
		L.pushString(eventName);
		L.setField(-2, "name");
	}

	/**
	 * Pops the event on top and calls the listener under ref with it: a function as f(event), a table
	 * as t[event.name](t, event). The nresults results are left on the stack.
	 */
	public static void dispatchEvent(LuaState L, int ref, int nresults) {
		int event = L.getTop();
		L.rawGet(LuaState.REGISTRYINDEX, ref);
		int nargs = 1;
		if (L.type(-1) == LuaType.TABLE) {
			L.getField(event, "name");
			String name = L.toString(-1);
			L.pop(1);
			L.getField(-1, name);
			L.insert(-2);
			nargs = 2;
		}
		if (L.type(event + 1) != LuaType.FUNCTION) {
			L.setTop(event - 1);
			return;
		}
		L.pushValue(event);
		L.call(nargs, nresults);
		L.remove(event);
	}
}
