/*
 * Runs the Lua script below in a Host under Robolectric, with the store's referrer and timestamps
 * supplied as system properties, and checks the one line the init listener prints. One test sets
 * all three properties and expects a non-error event carrying them; the other sets none and
 * expects the error event. The @After method clears the properties so a value set by one test
 * never reaches the next.
 */
package plugin.playInstallReferrerLibrary;

import static org.junit.Assert.assertEquals;

import com.ansca.corona.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {
	/**
	 * The listener prints every event field tab-separated in a fixed order, and a nil field prints
	 * as nil; setting done lets the host's run finish.
	 */
	private static final String SCRIPT = "local referrer = require('plugin.playInstallReferrerLibrary')\n"
			+ "referrer.init(function(event) print(event.name, event.isError, event.errorMsg, event.referrerUrl,"
			+ " event.referrerClickTime, event.appInstallTime, event.instantExperienceLaunched) done = true end)\n";

	@After
	public void clearSettings() {
		System.clearProperty("playstore.referrer");
		System.clearProperty("playstore.clickTimestamp");
		System.clearProperty("playstore.installTimestamp");
	}

	@Test
	public void initDeliversTheStoreReferrer() {
		System.setProperty("playstore.referrer", "utm_source=news&utm_medium=email");
		System.setProperty("playstore.clickTimestamp", "1700000000");
		System.setProperty("playstore.installTimestamp", "1700000300");
		Host host = new Host();
		host.run(SCRIPT);
		List<String> out = host.printed();
		assertEquals("playInstallReferrerEvent\tfalse\tnil\tutm_source=news&utm_medium=email\t1700000000\t1700000300\tfalse",
				out.get(out.size() - 1));
		host.exit();
		// Exiting the host must add no further printed lines.
		assertEquals(out, host.printed());
	}

	@Test
	public void initWithoutStoreGivesErrorEvent() {
		Host host = new Host();
		host.run(SCRIPT);
		assertEquals("[playInstallReferrerEvent\ttrue\tThis feature not available on this device.\tnil\tnil\tnil\tnil]",
				host.printed().toString());
	}
}
