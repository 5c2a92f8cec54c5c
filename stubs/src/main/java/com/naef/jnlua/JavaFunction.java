/*
 * Stand-in for JNLua's JavaFunction (JNLua is not served): a Java function callable from Lua.
 * invoke gets the call's arguments at stack indices 1..n and returns how many values on top
 * of the stack are its results.
 */
package com.naef.jnlua;

public interface JavaFunction {
	int invoke(LuaState luaState);
}
