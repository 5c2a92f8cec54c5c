/*
 * Lets the plugin's Java code reach back into Lua. Events built as Hashtables are queued to the
 * Corona runtime thread, where they are pushed to listener registry references. Directory values
 * from Lua's system table are cached, and later found again by pointer to call system.pathForFile.
 * Reference cleanup is queued on the same dispatcher, so it runs after the events sent before it.
 */
package plugin.utilities;

import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

import java.util.Hashtable;

/**
 * Plugin helpers: events to Lua listeners, Lua's system directories and paths, argument checks.
 */
final class Utils {
	static final String PHASE_KEY = "phase";

	/** The plugin's name, used as the log tag. */
	private static String tag = "Corona";

	private Utils() {
	}

	static void setTag(final String name) {
		tag = name;
	}

	/** Keeps the system table's directory values in LuaUtils.Dirs. */
	static void getDirPointers(final LuaState L) {
		// Reads the global system table, caches each directory value, then pops the table so the
		// stack ends as it started.
		L.getGlobal("system");
		LuaUtils.Dirs.documentsDirectoryPointer = dirPointer(L, "DocumentsDirectory");
		LuaUtils.Dirs.temporaryDirectoryPointer = dirPointer(L, "TemporaryDirectory");
		LuaUtils.Dirs.cachesDirectoryPointer = dirPointer(L, "CachesDirectory");
		LuaUtils.Dirs.resourceDirectoryPointer = dirPointer(L, "ResourceDirectory");
		L.pop(1);
	}

	private static LuaUtils.LuaLightuserdata dirPointer(final LuaState L, final String name) {
		// When system is not a table, every directory comes back null.
		if (!L.isTable(-1)) {
			return null;
		}
		L.getField(-1, name);
		final LuaUtils.LuaLightuserdata dir = (L.type(-1) == LuaType.LIGHTUSERDATA) ? new LuaUtils.LuaLightuserdata(L.toPointer(-1)) : null;
		L.pop(1);
		return dir;
	}

	/** Logs an error when the Lua function got another number of arguments. */
	static boolean checkArgCount(final LuaState L, final int count) {
		if (L.getTop() != count) {
			Log.e(tag, "Expected " + count + " argument(s), got " + L.getTop());
			return false;
		}
		return true;
	}

	/** Lua's system.pathForFile(filename, baseDir); null when it gives no path. */
	static String pathForFile(final LuaState L, final String filename, final LuaUtils.LuaLightuserdata baseDir) {
		L.getGlobal("system");
		final int system = L.getTop();
		L.getField(system, "pathForFile");
		L.pushString(filename);
		// The directory value is found again in the system table by its pointer; nil when none.
		L.pushNil();
		boolean pushed = (baseDir == null);
		// next walks the system table's pairs. On a match, the key is removed, so only the value
		// stays as the second argument. A value that does not match is popped, and its key drives
		// the next step. When the walk ends without a match, next has already popped the last key,
		// and nil is pushed in its place.
		while (!pushed && L.next(system)) {
			if ((L.type(-1) == LuaType.LIGHTUSERDATA) && (L.toPointer(-1) == baseDir.pointer)) {
				L.remove(-2);
				pushed = true;
			}
			else {
				L.pop(1);
			}
		}
		if (!pushed) {
			L.pushNil();
		}
		// Calls pathForFile with the filename and the directory, leaving one result above the
		// system table; both are popped after the result is read.
		L.call(2, 1);
		final String path = L.toString(-1);
		L.pop(2);
		return path;
	}

	/** Frees the reference on the Lua thread, after the events already queued for it. */
	static void deleteRefLater(final int listener) {
		final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		// REFNIL and NOREF mean there is no listener, and without an activity there is no
		// dispatcher, so nothing is queued in either case.
		if ((listener == CoronaLua.REFNIL) || (listener == CoronaLua.NOREF) || (activity == null)) {
			return;
		}
		activity.getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
			@Override
			public void executeUsing(final CoronaRuntime runtime) {
				CoronaLua.deleteRef(runtime.getLuaState(), listener);
			}
		});
	}

	static Hashtable<Object, Object> newEvent(final String name) {
		final Hashtable<Object, Object> event = new Hashtable<Object, Object>();
		event.put("name", name);
		return event;
	}

	static void dispatchEvent(final int listener, final Hashtable<Object, Object> event) {
		dispatchEvent(listener, event, false);
	}

	/**
	 * Delivers the event to the listener on the Lua thread. With guard set the reference is one
	 * the caller keeps nowhere, so it is freed once the event is delivered.
	 */
	static void dispatchEvent(final int listener, final Hashtable<Object, Object> event, final boolean guard) {
		final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if ((listener == CoronaLua.REFNIL) || (listener == CoronaLua.NOREF) || (activity == null)) {
			return;
		}
		activity.getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
			@Override
			public void executeUsing(final CoronaRuntime runtime) {
				final LuaState L = runtime.getLuaState();
				try {
					LuaUtils.pushHashtable(L, event);
					// The event table is pushed first, because CoronaLua.dispatchEvent takes the
					// event from the top of the stack and calls the referenced listener with it.
					CoronaLua.dispatchEvent(L, listener, 0);
				}
				catch (Exception ex) {
					Log.e(tag, "Failed to dispatch event " + event.get("name"), ex);
				}
				finally {
					// finally frees a guarded reference even when the push or the call threw, so a
					// one-shot reference never outlives its event.
					if (guard) {
						CoronaLua.deleteRef(L, listener);
					}
				}
			}
		});
	}
}
