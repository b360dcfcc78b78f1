/*
 * Loads resource bytes for a request, trying the user's repository first and falling back to files
 * packaged in the web application. Web application files are kept in a static cache shared across
 * all requests.
 */
package de.dorlevex.web.server.service;

import de.dorlevex.soap.client.SOAPException;
import de.dorlevex.ws.interfaces.RepositoryService;

import java.io.IOException;
import java.io.InputStream;

import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.map.ReferenceMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

public class ResourceLoader {
	private static ResourceLoader _instance = null;
	/**
	 * The default ReferenceMap holds keys strongly and values softly, so cached bytes may be
	 * dropped under memory pressure and read again later.
	 */
	private static ReferenceMap _webResourceCache = new ReferenceMap();

	public static ResourceLoader getSingleton() {
		if (_instance == null) {
			_instance = new ResourceLoader();
		}
		return _instance;
	}

	/**
	 * The repository wins when both hold the name; otherwise the web application file is used, and
	 * null is returned if neither has it.
	 */
	public byte[] loadResource(HttpServletRequest request, String fileName) throws IOException, NamingException, ServletException,
			SOAPException {
		RepositoryService repositoryService = RepositoryServiceLocator.locate(request);
		if (repositoryService.resourceExists(fileName)) {
			return repositoryService.loadResource(fileName);
		} else {
			return loadWebResource(request.getSession().getServletContext(), fileName);
		}
	}

	public boolean resourceExists(HttpServletRequest request, String fileName) throws IOException, NamingException, ServletException,
			SOAPException {
		RepositoryService repositoryService = RepositoryServiceLocator.locate(request);
		return repositoryService.resourceExists(fileName);
	}

	/**
	 * Cache access is locked because the map is shared across request threads; reading the stream
	 * happens outside the lock, so two threads may both load the same file.
	 */
	private byte[] loadWebResource(ServletContext context, String fileName) throws IOException {
		byte[] result;
		synchronized (_webResourceCache) {
			result = (byte[]) _webResourceCache.get(fileName);
		}
		if (result != null) {
			return result;
		}
		// ServletContext resource paths must begin with "/", so "css/a.css" is looked up as
		// "/css/a.css".
		if (!fileName.startsWith("/")) {
			fileName = "/" + fileName;
		}
		InputStream in = context.getResourceAsStream(fileName);
		// Missing resources are not cached, so each such request looks them up again.
		if (in == null) {
			return null;
		} else {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				IOUtils.copy(in, out);
			} finally {
				IOUtils.closeQuietly(in);
			}
			out.close();
			// Callers get the same array the cache holds.
			result = out.toByteArray();
			synchronized (_webResourceCache) {
				_webResourceCache.put(fileName, result);
			}
			return result;
		}
	}
}
