package de.dorlevex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.dorlevex.RunningServer;
import de.dorlevex.web.client.portal.service.portal.GWTServerInfo;
import de.dorlevex.web.client.portal.service.portal.PortalService;
import de.dorlevex.web.server.GwtRpcClient;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The example client that the build compiles into the web application (example.html, example/):
 * the server serves it, and accepts its login call with the serialization policy the GWT compiler wrote.
 * (The page itself is looked at in a browser, see README.)
 */
public class ExampleIT {

	@Test
	public void compiledClientLogsIn() throws Exception {
		String url = RunningServer.ensureStarted();
		assertTrue(get(url + "/example.html").contains("example/example.nocache.js"));
		assertTrue(get(url + "/example/example.nocache.js").length() > 0);

		// The policy of PortalService is the .gwt.rpc file that names its answer type GWTServerInfo
		String policy = null;
		for (File f : new File("target/iolap-3.1/example").listFiles((d, n) -> n.endsWith(".gwt.rpc")))
			if (new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains("portal.GWTServerInfo"))
				policy = f.getName().replace(".gwt.rpc", "");
		assertNotNull(policy);

		// PortalService.startSession("admin", "admin", false, false) as the compiled client sends it
		String moduleBase = url + "/example/";
		String payload = "7|0|7|" + moduleBase + "|" + policy + "|de.dorlevex.web.client.portal.service.portal.PortalService"
				+ "|startSession|java.lang.String/2004016611|Z|admin|1|2|3|4|4|5|5|6|6|7|7|0|0|";
		HttpURLConnection c = (HttpURLConnection) new URL(url + "/portal/PortalService").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/x-gwt-rpc; charset=utf-8");
		c.setRequestProperty("X-GWT-Module-Base", moduleBase);
		c.setRequestProperty("X-GWT-Permutation", "example");
		try (OutputStream out = c.getOutputStream()) {
			out.write(payload.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
		String answer = read(c.getInputStream());
		assertTrue(answer, answer.startsWith("//OK") && answer.contains("dorleVex Server"));

		// A new login of the same user with relogin ends that session and frees its licence seat
		GwtRpcClient rpc = new GwtRpcClient(url);
		GWTServerInfo info = (GWTServerInfo) rpc.call("PortalService", PortalService.class, "startSession", "admin", "admin", true, false);
		rpc.call("PortalService", PortalService.class, "endSession", true, info.sessionVersion);
	}

	private static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, c.getResponseCode());
		return read(c.getInputStream());
	}

	private static String read(InputStream in) throws Exception {
		try (InputStream i = in) {
			return new String(i.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
