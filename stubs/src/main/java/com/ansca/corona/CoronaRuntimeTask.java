/*
 * Stand-in for Solar2D's CoronaRuntimeTask (the engine is not served): work sent from any
 * thread that runs later on the Lua thread.
 */
package com.ansca.corona;

public interface CoronaRuntimeTask {
	void executeUsing(CoronaRuntime runtime);
}
