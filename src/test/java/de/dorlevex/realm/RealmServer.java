/*
 * Starts an embedded Tomcat in its constructor, with the given realm guarding a protected path.
 * status() sends a BASIC-authenticated GET and returns the response code. close() stops and
 * destroys the server, so callers use it in try-with-resources. Each instance gets its own
 * temporary base directory and a free port.
 */
package de.dorlevex.realm;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.Realm;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ContextResource;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;

/**
 * Embedded Tomcat 9 for the realm tests: context /ioWebServices, a small servlet
 * on /services/* behind BASIC login that needs the role iolapUser.
 */
public class RealmServer implements AutoCloseable {

	private final Tomcat tomcat = new Tomcat();

	/**
	 * @param resource
	 *            a global JNDI resource of the server, or null
	 */
	public RealmServer(Realm realm, ContextResource resource) throws Exception {
		tomcat.setBaseDir(Files.createTempDirectory("realmtest").toString());
		// Port 0 lets the system choose a free port, so servers in different tests do not clash;
		// status reads the bound port back through getLocalPort.
		tomcat.setPort(0);
		// Turns on JNDI naming, so a global resource added below can be looked up by name, as the
		// DataSource realms are set up to do.
		tomcat.enableNaming();
		Context ctx = tomcat.addContext("/ioWebServices", null);
		Tomcat.addServlet(ctx, "service", new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				// Echoes the authenticated user; the tests check only the status code.
				resp.getWriter().print(req.getRemoteUser());
			}
		});
		ctx.addServletMappingDecoded("/services/*", "service");
		SecurityCollection services = new SecurityCollection();
		services.addPattern("/services/*");
		SecurityConstraint constraint = new SecurityConstraint();
		constraint.addCollection(services);
		constraint.addAuthRole("iolapUser");
		ctx.addConstraint(constraint);
		ctx.addSecurityRole("iolapUser");
		LoginConfig login = new LoginConfig();
		login.setAuthMethod("BASIC");
		ctx.setLoginConfig(login);
		// The context comes from addContext without a web.xml, so the BASIC authenticator valve is
		// added by hand to enforce the login config and constraint above.
		ctx.getPipeline().addValve(new BasicAuthenticator());
		if (resource != null) {
			// Added before start, so the resource exists when the realm starts.
			tomcat.getServer().getGlobalNamingResources().addResource(resource);
		}
		ctx.setRealm(realm);
		// In Tomcat 9 this call creates the default HTTP connector; start does not add one by
		// itself.
		tomcat.getConnector();
		tomcat.start();
	}

	/** @return the HTTP status of a GET on the protected service path with these BASIC credentials */
	public int status(String user, String password) throws IOException {
		URL url = new URL("http://localhost:" + tomcat.getConnector().getLocalPort()
				+ "/ioWebServices/services/QueryService.wsdl");
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setRequestProperty("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
		try {
			return con.getResponseCode();
		} finally {
			con.disconnect();
		}
	}

	@Override
	public void close() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}
}
