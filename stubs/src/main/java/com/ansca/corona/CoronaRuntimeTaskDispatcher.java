/*
 * Stand-in for Solar2D's CoronaRuntimeTaskDispatcher: queues tasks from any thread; the host
 * runs them on the Lua thread.
 */
package com.ansca.corona;

import java.util.concurrent.ConcurrentLinkedQueue;

public class CoronaRuntimeTaskDispatcher {
	private final ConcurrentLinkedQueue<CoronaRuntimeTask> tasks = new ConcurrentLinkedQueue<CoronaRuntimeTask>();

	public void send(CoronaRuntimeTask task) {
		if (task != null) {
			tasks.add(task);
		}
	}

	/** Host side, on the Lua thread: runs the queued tasks; returns how many ran. */
	public int runPendingTasks(CoronaRuntime runtime) {
		int count = 0;
		CoronaRuntimeTask task;
		while ((task = tasks.poll()) != null) {
			task.executeUsing(runtime);
			count++;
		}
		return count;
	}
}
