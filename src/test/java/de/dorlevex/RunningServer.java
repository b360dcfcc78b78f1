package de.dorlevex;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The server as the README starts it (server/start, here after the build's package phase), once
 * for all integration tests of a run; it is stopped with server/stop when the JVM ends. A server
 * already answering on the port is used as it is.
 */
public class RunningServer {

	public static final String URL = "http://localhost:8080/iolap";

	private static boolean started;

	public static synchronized String ensureStarted() throws Exception {
		if (started || answers())
			return URL;
		Process process = new ProcessBuilder("server/start", "--no-build").redirectErrorStream(true)
				.redirectOutput(new File("target/server.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				new ProcessBuilder("server/stop").start().waitFor();
			} catch (Exception e) {
				process.destroy();
			}
		}));
		for (int n = 0; n < 240 && !answers(); n++) {
			if (!process.isAlive())
				throw new IllegalStateException("server/start ended, see target/server.log");
			Thread.sleep(500);
		}
		started = true;
		return URL;
	}

	/** The SOAP services answer with the login challenge once the engine runs. */
	private static boolean answers() {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(URL + "/services/LicenseService.wsdl").openConnection();
			c.setRequestMethod("POST");
			return c.getResponseCode() == 401;
		} catch (Exception e) {
			return false;
		}
	}
}
