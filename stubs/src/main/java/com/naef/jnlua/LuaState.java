/*
 * Stand-in for JNLua's LuaState (JNLua is not served), built over LuaJ. It keeps JNLua's names
 * and stack semantics: every Java function call gets its own stack with the arguments at 1..n,
 * negative indices count from the top, REGISTRYINDEX names the registry table. Only the members
 * the plugins and the host call are here.
 */
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaUserdata;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

public class LuaState {
	public static final int REGISTRYINDEX = -10000;
	public static final int MULTRET = -1;

	private final Globals globals = JsePlatform.standardGlobals();
	{
		// Solar2D's Lua has no bridge into Java
		globals.set("luajava", LuaValue.NIL);
	}
	private final LuaTable registry = new LuaTable();
	private final Deque<ArrayList<LuaValue>> frames = new ArrayDeque<ArrayList<LuaValue>>();
	private ArrayList<LuaValue> stack = new ArrayList<LuaValue>();
	private int nextRef = 1;
	private final Deque<Integer> freeRefs = new ArrayDeque<Integer>();

	/** A Lua light userdata: a bare pointer-like value such as system.DocumentsDirectory. */
	public static final class LightUserdata extends LuaUserdata {
		public LightUserdata(Object o) {
			super(o);
		}
	}

	/** Runs a JavaFunction with a stack of its own, as JNLua does. */
	private final class JavaFunctionAdapter extends VarArgFunction {
		final JavaFunction function;

		JavaFunctionAdapter(JavaFunction function) {
			this.function = function;
		}

		@Override
		public Varargs invoke(Varargs args) {
			synchronized (LuaState.this) {
				ArrayList<LuaValue> frame = new ArrayList<LuaValue>();
				for (int i = 1; i <= args.narg(); i++) {
					frame.add(args.arg(i));
				}
				frames.push(stack);
				stack = frame;
				try {
					int n = function.invoke(LuaState.this);
					int size = frame.size();
					if (n > size) {
						throw new LuaError("Java function returned " + n + " values, stack has " + size);
					}
					return LuaValue.varargsOf(frame.subList(size - n, size).toArray(new LuaValue[n]));
				} finally {
					stack = frames.pop();
				}
			}
		}
	}

	// -- stack

	private int absIndex(int index) {
		return index > 0 ? index : stack.size() + index + 1;
	}

	private LuaValue get(int index) {
		if (index == REGISTRYINDEX) {
			return registry;
		}
		int i = absIndex(index);
		return (i >= 1 && i <= stack.size()) ? stack.get(i - 1) : LuaValue.NONE;
	}

	private void push(LuaValue value) {
		stack.add(value);
	}

	private LuaValue popValue() {
		if (stack.isEmpty()) {
			throw new LuaError("stack underflow");
		}
		return stack.remove(stack.size() - 1);
	}

	public synchronized int getTop() {
		return stack.size();
	}

	public synchronized void setTop(int index) {
		int n = absIndex(index);
		while (stack.size() > n) {
			stack.remove(stack.size() - 1);
		}
		while (stack.size() < n) {
			stack.add(LuaValue.NIL);
		}
	}

	public synchronized void pop(int count) {
		setTop(-count - 1);
	}

	public synchronized void pushValue(int index) {
		push(get(index));
	}

	public synchronized void insert(int index) {
		int i = absIndex(index);
		stack.add(i - 1, popValue());
	}

	public synchronized void remove(int index) {
		stack.remove(absIndex(index) - 1);
	}

	public synchronized void pushNil() {
		push(LuaValue.NIL);
	}

	public synchronized void pushBoolean(boolean b) {
		push(LuaValue.valueOf(b));
	}

	public synchronized void pushNumber(double n) {
		push(LuaValue.valueOf(n));
	}

	public synchronized void pushInteger(int n) {
		push(LuaValue.valueOf(n));
	}

	public synchronized void pushString(String s) {
		push(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
	}

	public synchronized void pushJavaFunction(JavaFunction f) {
		push(new JavaFunctionAdapter(f));
	}

	public synchronized void pushJavaObject(Object o) {
		if (o instanceof JavaFunction) {
			pushJavaFunction((JavaFunction) o);
		} else {
			push(o == null ? LuaValue.NIL : LuaValue.userdataOf(o));
		}
	}

	/** Host side: pushes a light userdata standing for the given object. */
	public synchronized void pushLightUserdata(Object o) {
		push(new LightUserdata(o));
	}

	// -- types and conversions

	public synchronized LuaType type(int index) {
		LuaValue v = get(index);
		switch (v.type()) {
			case LuaValue.TNONE: return null;
			case LuaValue.TNIL: return LuaType.NIL;
			case LuaValue.TBOOLEAN: return LuaType.BOOLEAN;
			case LuaValue.TNUMBER: return LuaType.NUMBER;
			case LuaValue.TSTRING: return LuaType.STRING;
			case LuaValue.TTABLE: return LuaType.TABLE;
			case LuaValue.TFUNCTION: return LuaType.FUNCTION;
			case LuaValue.TTHREAD: return LuaType.THREAD;
			default: return v instanceof LightUserdata ? LuaType.LIGHTUSERDATA : LuaType.USERDATA;
		}
	}

	/**
	 * A light userdata is named "lightuserdata" here, while Lua itself names that type "userdata".
	 */
	public synchronized String typeName(int index) {
		LuaType t = type(index);
		return t == null ? "no value" : t.name().toLowerCase();
	}

	public synchronized boolean isNone(int index) {
		return get(index).type() == LuaValue.TNONE;
	}

	public synchronized boolean isNil(int index) {
		return get(index).type() == LuaValue.TNIL;
	}

	public synchronized boolean isNoneOrNil(int index) {
		return get(index).isnil();
	}

	public synchronized boolean isBoolean(int index) {
		return get(index).isboolean();
	}

	public synchronized boolean isNumber(int index) {
		return get(index).isnumber();
	}

	public synchronized boolean isString(int index) {
		return get(index).isstring();
	}

	public synchronized boolean isTable(int index) {
		return get(index).istable();
	}

	public synchronized boolean isFunction(int index) {
		return get(index).isfunction();
	}

	public synchronized boolean isJavaFunction(int index) {
		return get(index) instanceof JavaFunctionAdapter;
	}

	public synchronized boolean toBoolean(int index) {
		return get(index).toboolean();
	}

	public synchronized double toNumber(int index) {
		LuaValue v = get(index).tonumber();
		return v.isnil() ? 0 : v.todouble();
	}

	public synchronized int toInteger(int index) {
		return (int) toNumber(index);
	}

	/** Strings, and numbers converted to strings; null for anything else. */
	public synchronized String toString(int index) {
		LuaValue v = get(index);
		return v.isstring() ? v.tojstring() : null;
	}

	/** The object of a userdata (light or full), or a Java function; null otherwise. */
	public synchronized Object toJavaObject(int index) {
		LuaValue v = get(index);
		if (v instanceof JavaFunctionAdapter) {
			return ((JavaFunctionAdapter) v).function;
		}
		return v.isuserdata() ? v.touserdata() : null;
	}

	/** An identity for a light userdata, as its pointer; 0 for anything else. */
	public synchronized long toPointer(int index) {
		LuaValue v = get(index);
		return v instanceof LightUserdata ? System.identityHashCode(v.touserdata()) : 0;
	}

	// -- argument checks (errors as Lua errors, like luaL_check*)

	private LuaError argError(int index, String expected) {
		return new LuaError("bad argument #" + index + " (" + expected + " expected, got " + typeName(index) + ")");
	}

	public synchronized String checkString(int index) {
		if (!isString(index)) {
			throw argError(index, "string");
		}
		return toString(index);
	}

	public synchronized double checkNumber(int index) {
		if (!isNumber(index)) {
			throw argError(index, "number");
		}
		return toNumber(index);
	}

	public synchronized int checkInteger(int index) {
		return (int) checkNumber(index);
	}

	public synchronized boolean checkBoolean(int index) {
		if (!isBoolean(index)) {
			throw argError(index, "boolean");
		}
		return toBoolean(index);
	}

	// -- tables

	public synchronized void newTable() {
		push(new LuaTable());
	}

	public synchronized void getField(int index, String key) {
		push(get(index).get(key));
	}

	public synchronized void setField(int index, String key) {
		LuaValue t = get(index);
		t.set(key, popValue());
	}

	public synchronized void getTable(int index) {
		LuaValue t = get(index);
		push(t.get(popValue()));
	}

	public synchronized void setTable(int index) {
		LuaValue t = get(index);
		LuaValue v = popValue();
		t.set(popValue(), v);
	}

	public synchronized void rawGet(int index) {
		LuaValue t = get(index);
		push(t.rawget(popValue()));
	}

	public synchronized void rawGet(int index, int key) {
		push(get(index).rawget(key));
	}

	public synchronized void rawSet(int index) {
		LuaValue t = get(index);
		LuaValue v = popValue();
		t.rawset(popValue(), v);
	}

	public synchronized void rawSet(int index, int key) {
		LuaValue t = get(index);
		t.rawset(key, popValue());
	}

	/** Pops a key and pushes the next key and value of the table; false, pushing nothing, at the end. */
	public synchronized boolean next(int index) {
		LuaValue t = get(index);
		Varargs n = t.next(popValue());
		if (n.arg1().isnil()) {
			return false;
		}
		push(n.arg1());
		push(n.arg(2));
		return true;
	}

	/** The length operator without metamethods. */
	public synchronized int length(int index) {
		return get(index).rawlen();
	}

	/**
	 * Reference numbers come from one counter and one free list shared by every table this is used
	 * on, while Lua's luaL_ref keeps a free list inside each table; here a number taken for one
	 * table is not handed out for another until unref returns it.
	 */
	public synchronized int ref(int index) {
		LuaValue t = get(index);
		LuaValue v = popValue();
		if (v.isnil()) {
			return -1;
		}
		int ref = freeRefs.isEmpty() ? nextRef++ : freeRefs.pop();
		t.rawset(ref, v);
		return ref;
	}

	public synchronized void unref(int index, int ref) {
		// Only a slot that still holds a value is freed, so unreferencing twice puts the number on
		// the free list once; Lua's luaL_unref frees any non-negative reference without looking.
		if (ref > 0 && !get(index).rawget(ref).isnil()) {
			get(index).rawset(ref, LuaValue.NIL);
			freeRefs.push(ref);
		}
	}

	// -- globals, modules, calls

	public synchronized void getGlobal(String name) {
		push(globals.get(name));
	}

	public synchronized void setGlobal(String name) {
		globals.set(name, popValue());
	}

	/** Sets the global table of that name (made when missing) with the functions, and leaves it on the stack. */
	public synchronized void register(String moduleName, NamedJavaFunction[] functions) {
		LuaValue module = globals.get(moduleName);
		if (!module.istable()) {
			module = new LuaTable();
			globals.set(moduleName, module);
		}
		for (NamedJavaFunction f : functions) {
			module.set(f.getName(), new JavaFunctionAdapter(f));
		}
		push(module);
	}

	/** Loads a chunk and pushes it as a function. */
	public synchronized void load(String source, String chunkName) {
		push(globals.load(source, chunkName));
	}

	/** Calls the function below the nargs arguments on top; pushes nresults results (all with MULTRET). */
	public synchronized void call(int nargs, int nresults) {
		LuaValue[] args = new LuaValue[nargs];
		for (int i = nargs - 1; i >= 0; i--) {
			args[i] = popValue();
		}
		Varargs results = popValue().invoke(LuaValue.varargsOf(args));
		int n = nresults == MULTRET ? results.narg() : nresults;
		for (int i = 1; i <= n; i++) {
			push(results.arg(i));
		}
	}
}
