/*
 * The start: runs a Lua script (argument 1, or examples/main.lua) as main.lua in the Solar2D
 * host stand-in under Robolectric, then prints what a person would see of the device.
 * mvn -q test-compile exec:java -Dexec.args=script.lua
 */
package com.ansca.corona.host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class HostLauncher {
	public static void main(String[] args) {
		if (args.length > 0) {
			// the test below runs in Robolectric's sandbox, which has its own copy of this class's statics
			System.setProperty("host.script", args[0]);
		}
		Result result = new JUnitCore().run(HostLauncher.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		if (Boolean.getBoolean("host.log")) {
			ShadowLog.stream = System.out;
		}
		String source = new String(Files.readAllBytes(Paths.get(System.getProperty("host.script", "examples/main.lua"))), StandardCharsets.UTF_8);
		Host host = new Host();
		host.run(source);
		System.out.print(host.exit());
	}
}
