/*
 * Runs the console against a live server obtained from RunningServer, checking one successful
 * session on the sample model and one refused login.
 */
package de.dorlevex.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import de.dorlevex.RunningServer;
import de.dorlevex.soap.client.SOAPException;

import org.junit.Test;

/**
 * The console against the server started as the README does.
 */
public class ConsoleIT {

	@Test
	public void commandsRunOnTheSampleModel() throws Exception {
		IOlapConsole console = new IOlapConsole(RunningServer.ensureStarted(), "admin", "admin");
		try {
			console.perform("STARTSYNC sample 60");
			assertEquals("2", console.perform("MODELSTATE sample"));
			// An unknown model gives null rather than an exception.
			assertNull(console.perform("MODELSTATE nomodel"));
		} finally {
			// Closing in finally ends the session even when an assertion fails.
			console.close();
		}
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		try {
			new IOlapConsole(RunningServer.ensureStarted(), "admin", "wrong");
			// This line is reached only if the constructor returns, so a wrong password must make
			// the constructor throw.
			fail();
		} catch (SOAPException e) {
			assertEquals("Unauthorized", e.getMessage());
		}
	}
}
