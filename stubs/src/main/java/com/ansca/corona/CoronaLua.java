/*
 * Stand-in for Solar2D's CoronaLua: registry references, listeners and events.
 */
package com.ansca.corona;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

public final class CoronaLua {
	public static final int REFNIL = -1;
	public static final int NOREF = -2;

	private CoronaLua() {
	}

	/** Keeps the value at index in the registry and returns its reference. */
	public static int newRef(LuaState L, int index) {
		L.pushValue(index);
		return L.ref(LuaState.REGISTRYINDEX);
	}

	public static void deleteRef(LuaState L, int ref) {
		L.unref(LuaState.REGISTRYINDEX, ref);
	}

	/** A function, or a table with a field of the event's name. */
	public static boolean isListener(LuaState L, int index, String eventName) {
		if (L.isFunction(index)) {
			return true;
		}
		if (!L.isTable(index)) {
			return false;
		}
		L.getField(index, eventName);
		boolean found = !L.isNoneOrNil(-1);
		L.pop(1);
		return found;
	}

	/** Pushes a new event table whose name field is eventName. */
	public static void newEvent(LuaState L, String eventName) {
		L.newTable();
		L.pushString(eventName);
		L.setField(-2, "name");
	}

	/**
	 * Pops the event on top of the stack and calls the referenced listener with it: a function
	 * directly, a table through its field named like the event (with the table as self).
	 */
	public static void dispatchEvent(LuaState L, int listenerRef, int nresults) throws Exception {
		int event = L.getTop();
		L.rawGet(LuaState.REGISTRYINDEX, listenerRef);
		try {
			if (L.type(-1) == LuaType.FUNCTION) {
				L.pushValue(event);
				L.call(1, nresults);
			} else if (L.type(-1) == LuaType.TABLE) {
				L.getField(event, "name");
				String name = L.toString(-1);
				L.pop(1);
				L.getField(-1, name);
				L.insert(-2);
				L.pushValue(event);
				L.call(2, nresults);
			} else {
				L.pop(1);
				throw new IllegalArgumentException("listener reference " + listenerRef + " is not a listener");
			}
		} finally {
			L.remove(event);
		}
	}
}
