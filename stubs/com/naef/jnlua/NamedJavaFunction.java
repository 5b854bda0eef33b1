// Stand-in for JNLua's NamedJavaFunction, which Corona ships inside its runtime: a Java function with its Lua name.
package com.naef.jnlua;

public interface NamedJavaFunction extends JavaFunction {
	String getName();
}
