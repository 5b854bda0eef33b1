// Stand-in for JNLua's LuaState, which Corona ships inside its runtime. The Lua work is handed to LuaJ:
// this class keeps LuaJ's globals, a registry table, and a value stack for each call of a Java function.
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class LuaState {
	/** The pseudo-index of the registry. */
	public static final int REGISTRYINDEX = -10000;

	private final Globals globals = JsePlatform.standardGlobals();
	private final LuaTable registry = new LuaTable();
	private int lastRef = 0;
	/** The stack of the Java function running now, or the outer stack outside any call. */
	private List<LuaValue> stack = new ArrayList<LuaValue>();
	private String functionName = "?";

	// ---- stack ----

	public int getTop() {
		return stack.size();
	}

	public void setTop(int index) {
		int top = index < 0 ? stack.size() + index + 1 : index;
		while (stack.size() > top)
			stack.remove(stack.size() - 1);
		while (stack.size() < top)
			stack.add(LuaValue.NIL);
	}

	public void pop(int count) {
		setTop(-count - 1);
	}

	public void pushValue(int index) {
		push(value(index));
	}

	/** Moves the top value to index, shifting the values above it up. */
	public void insert(int index) {
		int at = absolute(index);
		stack.add(at - 1, stack.remove(stack.size() - 1));
	}

	public void remove(int index) {
		stack.remove(absolute(index) - 1);
	}

	public void pushNil() {
		push(LuaValue.NIL);
	}

	public void pushBoolean(boolean b) {
		push(LuaValue.valueOf(b));
	}

	public void pushInteger(int n) {
		push(LuaValue.valueOf(n));
	}

	public void pushNumber(double n) {
		push(LuaValue.valueOf(n));
	}

	public void pushString(String s) {
		push(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
	}

	public void pushJavaFunction(JavaFunction function) {
		push(wrap("?", function));
	}

	// ---- values ----

	public LuaType type(int index) {
		switch (value(index).type()) {
			case LuaValue.TBOOLEAN: return LuaType.BOOLEAN;
			case LuaValue.TNUMBER: return LuaType.NUMBER;
			case LuaValue.TSTRING: return LuaType.STRING;
			case LuaValue.TTABLE: return LuaType.TABLE;
			case LuaValue.TFUNCTION: return LuaType.FUNCTION;
			case LuaValue.TTHREAD: return LuaType.THREAD;
			case LuaValue.TUSERDATA: case LuaValue.TLIGHTUSERDATA: return LuaType.USERDATA;
			default: return LuaType.NIL;
		}
	}

	public boolean isNil(int index) {
		return value(index).isnil();
	}

	public boolean isTable(int index) {
		return value(index).istable();
	}

	/** The string, or a number as a string; null for any other value. */
	public String toString(int index) {
		LuaValue v = value(index);
		return v.isstring() ? v.tojstring() : null;
	}

	/** The number, or a string's number; 0 for any other value. */
	public double toNumber(int index) {
		LuaValue n = value(index).tonumber();
		return n.isnil() ? 0 : n.todouble();
	}

	public int toInteger(int index) {
		return (int) toNumber(index);
	}

	public boolean toBoolean(int index) {
		return value(index).toboolean();
	}

	public int length(int index) {
		return value(index).length();
	}

	// ---- argument checks: each raises a Lua error that pcall catches ----

	public double checkNumber(int index) {
		LuaValue n = value(index).tonumber();
		if (n.isnil())
			throw argError(index, "number");
		return n.todouble();
	}

	public int checkInteger(int index) {
		return (int) checkNumber(index);
	}

	public String checkString(int index) {
		if (!value(index).isstring())
			throw argError(index, "string");
		return value(index).tojstring();
	}

	public boolean checkBoolean(int index) {
		if (!value(index).isboolean())
			throw argError(index, "boolean");
		return value(index).toboolean();
	}

	/** Gives defaultValue for nil or none. */
	public boolean checkBoolean(int index, boolean defaultValue) {
		return value(index).isnil() ? defaultValue : checkBoolean(index);
	}

	// ---- tables ----

	public void newTable(int arrayCount, int recordCount) {
		push(new LuaTable(arrayCount, recordCount));
	}

	public void getField(int index, String key) {
		push(value(index).get(key));
	}

	/** Sets t[key] to the top value, which is popped; t is at index. */
	public void setField(int index, String key) {
		LuaValue table = value(index);
		table.set(key, pop());
	}

	public void rawGet(int index, int key) {
		push(value(index).rawget(key));
	}

	public void rawSet(int index, int key) {
		LuaValue table = value(index);
		table.rawset(key, pop());
	}

	public void getGlobal(String name) {
		push(globals.get(name));
	}

	/** Pops a key and pushes the table's next key and value; false, with nothing pushed, at the end. */
	public boolean next(int index) {
		LuaValue table = value(index);
		Varargs next = table.next(pop());
		if (next.arg1().isnil())
			return false;
		push(next.arg1());
		push(next.arg(2));
		return true;
	}

	/** Pops the top value into the table at index under a new integer key, which it gives. */
	public int ref(int index) {
		LuaValue table = value(index);
		LuaValue v = pop();
		if (v.isnil())
			return -1;
		// Keys count up across all tables and are never reused; Lua's luaL_ref hands freed keys
		// out again.
		table.rawset(++lastRef, v);
		return lastRef;
	}

	public void unref(int index, int reference) {
		if (reference > 0)
			value(index).rawset(reference, LuaValue.NIL);
	}

	// ---- functions ----

	/** Pushes a table holding each function under its name. */
	public void register(String moduleName, NamedJavaFunction[] functions) {
		LuaTable module = new LuaTable();
		for (NamedJavaFunction f : functions)
			module.set(f.getName(), wrap(f.getName(), f));
		push(module);
	}

	/** Pushes the chunk read from in as a function. */
	public void load(InputStream in, String chunkName, String mode) {
		push(globals.load(in, chunkName, mode, globals));
	}

	/** Calls the function under its nargs arguments, replacing them with nresults results. */
	public void call(int nargs, int nresults) {
		int base = stack.size() - nargs - 1;
		List<LuaValue> call = stack.subList(base, stack.size());
		LuaValue function = call.get(0);
		LuaValue[] args = call.subList(1, call.size()).toArray(new LuaValue[0]);
		call.clear();
		Varargs results = function.invoke(LuaValue.varargsOf(args));
		// A negative nresults pushes nothing in this stub; JNLua's MULTRET (-1) pushes every
		// result.
		for (int i = 1; i <= nresults; i++)
			push(results.arg(i));
	}

	// ---- internals ----

	private LuaValue wrap(final String functionLuaName, final JavaFunction function) {
		return new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				List<LuaValue> outer = stack;
				String outerName = functionName;
				stack = new ArrayList<LuaValue>();
				functionName = functionLuaName;
				try {
					for (int i = 1; i <= args.narg(); i++)
						stack.add(args.arg(i));
					int n = function.invoke(LuaState.this);
					LuaValue[] results = new LuaValue[n];
					for (int i = 0; i < n; i++) {
						int at = stack.size() - n + i;
						results[i] = at < 0 ? LuaValue.NIL : stack.get(at);
					}
					return LuaValue.varargsOf(results);
				} catch (LuaError e) {
					throw e;
				} catch (RuntimeException e) {
					throw new LuaError(e);
				} finally {
					stack = outer;
					functionName = outerName;
				}
			}
		};
	}

	private LuaError argError(int index, String expected) {
		return new LuaError("bad argument #" + index + " to '" + functionName + "' (" + expected
				+ " expected, got " + (absolute(index) > stack.size() ? "no value" : value(index).typename()) + ")");
	}

	private int absolute(int index) {
		return index < 0 ? stack.size() + index + 1 : index;
	}

	private LuaValue value(int index) {
		if (index == REGISTRYINDEX)
			return registry;
		int at = absolute(index);
		return at < 1 || at > stack.size() ? LuaValue.NIL : stack.get(at - 1);
	}

	private void push(LuaValue v) {
		stack.add(v);
	}

	private LuaValue pop() {
		return stack.remove(stack.size() - 1);
	}
}
