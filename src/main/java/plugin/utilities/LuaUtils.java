/*
 * Bridges Lua and Java for the plugin. Scheme lists the wanted fields and their types, Table.parse
 * reads them from a Lua table on the stack into a Java map, and pushHashtable builds Lua tables
 * from Java maps. Lua light userdata crosses into Java as LuaLightuserdata and is compared by
 * pointer, which lets Dirs and Utils match the system directory values.
 */
package plugin.utilities;

import com.ansca.corona.CoronaLua;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Moves values between Lua tables and Java: parameter tables read by a scheme, and Hashtables
 * pushed as Lua tables.
 */
final class LuaUtils {
	private LuaUtils() {
	}

	/** The directory values of Lua's system table, kept by Utils.getDirPointers. */
	static final class Dirs {
		/**
		 * Null until Utils.getDirPointers runs, or when the system table lacks that entry.
		 */
		static LuaLightuserdata documentsDirectoryPointer;
		static LuaLightuserdata temporaryDirectoryPointer;
		static LuaLightuserdata cachesDirectoryPointer;
		static LuaLightuserdata resourceDirectoryPointer;
	}

	/** A Lua light userdata, known by its pointer. */
	static final class LuaLightuserdata {
		final long pointer;

		LuaLightuserdata(final long pointer) {
			this.pointer = pointer;
		}

		@Override
		public boolean equals(final Object other) {
			// Equality depends on the pointer alone, so two wrappers of the same Lua value match,
			// e.g. a parsed baseDir and Dirs.documentsDirectoryPointer.
			return (other instanceof LuaLightuserdata) && (((LuaLightuserdata)other).pointer == pointer);
		}

		@Override
		public int hashCode() {
			return Long.hashCode(pointer);
		}

		@Override
		public String toString() {
			return "lightuserdata: 0x" + Long.toHexString(pointer);
		}
	}

	/** Pushes the table as a new Lua table; nested Maps become nested tables. */
	static void pushHashtable(final LuaState L, final Map<?, ?> table) {
		// The key and then the value are pushed above the new table; setTable(-3) stores the pair
		// into that table and pops both.
		L.newTable();
		for (Map.Entry<?, ?> entry : table.entrySet()) {
			if (pushValue(L, entry.getKey())) {
				if (pushValue(L, entry.getValue())) {
					L.setTable(-3);
				}
				else {
					// An entry whose value has no Lua form is skipped by popping the key already
					// pushed; a key with no Lua form pushes nothing, so nothing needs popping.
					L.pop(1);
				}
			}
		}
	}

	private static boolean pushValue(final LuaState L, final Object value) {
		if (value instanceof String) {
			L.pushString((String)value);
		}
		else if (value instanceof Number) {
			// Every number becomes a Lua double, so a long above 2^53 loses precision.
			L.pushNumber(((Number)value).doubleValue());
		}
		else if (value instanceof Boolean) {
			L.pushBoolean((Boolean)value);
		}
		else if (value instanceof Map) {
			pushHashtable(L, (Map<?, ?>)value);
		}
		else {
			return false;
		}
		return true;
	}

	/** The fields a parameter table is read for, each with its expected Lua type. */
	static final class Scheme {
		/**
		 * Insertion-ordered, so fields are read in declaration order; naming a field twice keeps
		 * its first position and its last type.
		 */
		final Map<String, LuaType> fields = new LinkedHashMap<String, LuaType>();

		Scheme string(final String name) {
			fields.put(name, LuaType.STRING);
			return this;
		}

		Scheme number(final String name) {
			fields.put(name, LuaType.NUMBER);
			return this;
		}

		Scheme lightuserdata(final String name) {
			fields.put(name, LuaType.LIGHTUSERDATA);
			return this;
		}

		Scheme listener(final String name) {
			fields.put(name, LuaType.FUNCTION);
			return this;
		}
	}

	/** A Lua table on the stack, read by a scheme; fields of another type count as absent. */
	static final class Table {
		private final LuaState L;
		private final int index;
		private final Map<String, Object> values = new HashMap<String, Object>();

		Table(final LuaState L, final int index) {
			this.L = L;
			// A negative index is made absolute here, e.g. -1 with 3 values on the stack gives 3,
			// so it still points at the table while parse pushes and pops fields.
			this.index = (index > 0) ? index : L.getTop() + index + 1;
		}

		Table parse(final Scheme scheme) {
			for (Map.Entry<String, LuaType> field : scheme.fields.entrySet()) {
				final String name = field.getKey();
				L.getField(index, name);
				final LuaType type = L.type(-1);
				if (field.getValue() == LuaType.FUNCTION) {
					// A listener is a function, or a table with a field of the event's name.
					if (CoronaLua.isListener(L, -1, "utilities")) {
						// Only presence is recorded; getListener fetches the value again later and
						// makes the reference then.
						values.put(name, Boolean.TRUE);
					}
				}
				else if (type == field.getValue()) {
					if (type == LuaType.STRING) {
						values.put(name, L.toString(-1));
					}
					else if (type == LuaType.NUMBER) {
						values.put(name, L.toNumber(-1));
					}
					else {
						values.put(name, new LuaLightuserdata(L.toPointer(-1)));
					}
				}
				// The field is popped in every branch, which keeps the stack balanced across the
				// loop.
				L.pop(1);
			}
			return this;
		}

		String getString(final String name) {
			return (String)values.get(name);
		}

		/** The string, or "" when the field is absent. */
		String getStringNotNull(final String name) {
			final String value = getString(name);
			return (value == null) ? "" : value;
		}

		Double getDouble(final String name, final double defaultValue) {
			final Double value = (Double)values.get(name);
			return (value == null) ? defaultValue : value;
		}

		LuaLightuserdata getLightuserdata(final String name) {
			return getLightuserdata(name, null);
		}

		LuaLightuserdata getLightuserdata(final String name, final LuaLightuserdata defaultValue) {
			final LuaLightuserdata value = (LuaLightuserdata)values.get(name);
			return (value == null) ? defaultValue : value;
		}

		/** A new registry reference to the listener, which the caller frees; defaultValue when absent. */
		Integer getListener(final String name, final int defaultValue) {
			if (!values.containsKey(name)) {
				return defaultValue;
			}
			// Reads the field again through the absolute index, so the table must still sit in
			// that stack slot.
			L.getField(index, name);
			final int ref = CoronaLua.newRef(L, -1);
			L.pop(1);
			return ref;
		}
	}
}
