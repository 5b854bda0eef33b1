// Stand-in for JNLua's JavaFunction, which Corona ships inside its runtime: a Java function that Lua can call.
package com.naef.jnlua;

public interface JavaFunction {
	/** Works on L's stack, which holds the call's arguments, and gives the number of values on top to return. */
	int invoke(LuaState L);
}
