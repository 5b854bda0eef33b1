// Stand-in for JNLua's LuaType, which Corona ships inside its runtime: the types of Lua values.
package com.naef.jnlua;

public enum LuaType {
	NIL, BOOLEAN, NUMBER, STRING, TABLE, FUNCTION, USERDATA, THREAD;

	/** The type's name as Lua's type() gives it. */
	public String displayText() {
		return name().toLowerCase();
	}
}
