/*
 * Sends a SOAP envelope by HTTP POST and keeps the session cookies the server returns, so later
 * calls reuse that session. The constructors fill a shared cookie table. send() writes that table
 * into the Cookie header and refills it from each Set-Cookie response header. getCookies() copies
 * the table out. send() checks the status line before harvesting cookies, then returns a Reader
 * that uses the response charset and unzips a gzip body.
 */
package de.dorlevex.soap.client.impl;

import de.dorlevex.soap.client.Cookies;
import de.dorlevex.soap.client.SOAPException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

public class SOAPClientImpl extends BasicSOAPClientImpl {

	// Session-Cookie's Name
	private static final String COOKIE_NAME = "JSESSIONID";

	// Referenz auf die Cooky's einer Session
	private Hashtable<String, String> cookies = new Hashtable<String, String>();

	/**
	 * Create a SOAPClientImpl object with plain authentication
	 * 
	 * @param url
	 * @param user
	 * @param password
	 */
	public SOAPClientImpl(String url, String user, String password) {
		this(url, user, password, null);
	}

	/**
	 * Create a SOAPClientImpl object with cookie authentication
	 * 
	 * @param url
	 * @param cookies
	 */
	public SOAPClientImpl(String url, Cookies cookies) {
		this(url, null, null, cookies);
	}

	/**
	 * Create a SOAPClientImpl object
	 * 
	 * @param url
	 * @param user
	 * @param password
	 * @param cookies
	 */
	public SOAPClientImpl(String url, String user, String password,
			Cookies cookies) {

		super(url, user, password);

		if (cookies != null) {
			for (String name : cookies.getNames()) {
				this.cookies.put(name, cookies.getValue(name));
			}
		}
	}

	@Override
	public Cookies getCookies() {
		// Builds a fresh copy, so later updates by send() don't change objects already handed out.
		Cookies result = new Cookies();
		synchronized (cookies) {
			for (String name : cookies.keySet()) {
				result.set(name, cookies.get(name), null, null);
			}
		}
		return result;
	}

	/**
	 * Joins the pairs with "; " in the table's key order, e.g. {JSESSIONID=abc, X=1} gives
	 * "JSESSIONID=abc; X=1"; an empty table gives an empty string.
	 */
	protected String getCookie() {
		synchronized (cookies) {
			String name;
			String value;
			String result = "";
			Enumeration<String> e = cookies.keys();

			while (e.hasMoreElements()) {
				if (result.length() > 0) {
					result += "; ";
				}
				name = e.nextElement();
				value = cookies.get(name);
				result += (name + "=" + value);
			}
			return result;
		}
	}

	/**
	 * Splits the header value at each ';' and each piece at its first '='. It stores only names
	 * that start with JSESSIONID in any letter case, so "JSESSIONID=abc; Path=/" stores abc and
	 * drops Path. A repeated name overwrites its earlier value.
	 */
	protected void parseCookies(String cookie) {
		synchronized (cookies) {
			String singleCookie;
			cookie = trim(cookie);
			int index;

			while (cookie.length() > 0) {
				index = cookie.indexOf(";");

				if (index == -1) {
					singleCookie = cookie;
					cookie = "";
				} else {
					singleCookie = cookie.substring(0, index);
					cookie = trim(cookie.substring(index + 1));
				}
				index = singleCookie.indexOf("=");

				if (index >= 0) {
					String name = singleCookie.substring(0, index);

					if (name.toUpperCase().startsWith(COOKIE_NAME)) {
						String value = singleCookie.substring(index + 1);
						cookies.put(name, value);
					}
				}
			}
		}
	}

	/**
	 * Strips only space characters, not tabs.
	 */
	private static String trim(String cookie) {
		while (cookie.startsWith(" ")) {
			cookie = cookie.substring(1);
		}
		while (cookie.endsWith(" ")) {
			cookie = cookie.substring(0, cookie.length() - 1);
		}
		return cookie;
	}

	/**
	 * Send soap envelope and return result
	 * 
	 * @param envelope
	 * @param soapAction
	 * @return reader on the response body
	 * @throws SOAPException
	 */
	@Override
	public Reader send(String envelope, String soapAction)
			throws SOAPException {

		URLConnection con = null;

		try {

			URL connectionUrl = new URL(getURL());
			con = connectionUrl.openConnection();
			// All request properties must be set before getOutputStream below, because the
			// connection is made there.
			con.setRequestProperty("HTTP-Version", "HTTP/1.1");
			con.setRequestProperty("SOAPAction", soapAction);
			con.setRequestProperty("Connection", "close");
			con.setRequestProperty("Content-Type",
					"application/soap+xml;charset=UTF-8");
			con.setRequestProperty("User-Agent", "dorleVex SOAP-Client");
			con.setRequestProperty("Accept-Encoding", "gzip");

			String cookie = getCookie();
			if (cookie != null) {
				con.setRequestProperty("Cookie", cookie);
			}

			if (getUser() != null && getPassword() != null) {

				// Get authentication (option 8: no line breaks)
				String auth = Base64.encodeBytes((getUser() + ":" + getPassword()).getBytes("UTF8"),
						Base64.DONT_BREAK_LINES);
				con.setRequestProperty("Authorization", "Basic " + auth.trim());
			}

			con.setDoInput(true);
			con.setDoOutput(true);

			con.getOutputStream().write(envelope.getBytes("UTF-8"));
			con.getOutputStream().close();

			////////////////////////////////
			// Read content
			////////////////////////////////

			// Read http-header
			String httpHeader = con.getHeaderField(0);

			if (httpHeader == null) {

				throw new SOAPException("Connection error");

			} else {

				int statusIndex = httpHeader.indexOf(" ");
				// Reads the three characters after the first space, e.g. "HTTP/1.1 200 OK" gives
				// index 8 and substring(9, 12) = "200". A shorter or non-numeric line throws and
				// falls into the catch-all below.
				int status = Integer.parseInt(httpHeader.substring(
						statusIndex + 1, statusIndex + 4));

				if (status != 200) {

					if (con instanceof HttpURLConnection) {
						((HttpURLConnection) con).disconnect();
					}

					// Autorisation problems
					switch (status) {

					case 401:
					case 403:
						throw new SOAPException("Unauthorized");

						// Connection timeout
					case 408:
						throw new SOAPException("Connection timeout");

						// All other http errors
					default:
						throw new SOAPException("Server error (" + status + ")");

					}
				}
			}

			String key;
			String field;

			// Walks header fields by index until one is null. Index 0 is the status line, whose
			// key is null, so the key check skips it.
			for (int n = 0; n < Integer.MAX_VALUE; n++) {

				key = con.getHeaderFieldKey(n);
				field = con.getHeaderField(n);

				if (field == null) {
					break;
				}
				if (key != null && key.equalsIgnoreCase("Set-Cookie")) {
					parseCookies(field);
				}
			}

			String charset = "UTF-8";
			String contentType = con.getContentType();

			if (contentType != null) {
				// Keeps the text after "charset=" up to the next ';', without quotes or spaces;
				// e.g. text/xml; charset="utf-8"; x=y gives utf-8. Without it UTF-8 stays.
				int index = contentType.indexOf("charset=");
				if (index != -1) {
					charset = contentType.substring(index + "charset=".length());
					int end = charset.indexOf(';');
					if (end != -1) {
						charset = charset.substring(0, end);
					}
					charset = charset.replace("\"", "").trim();
				}
			}

			InputStream in = con.getInputStream();
			String encoding = con.getHeaderField("Content-Encoding");

			// gzip is asked for in Accept-Encoding above, so this check must match it.
			if ("gzip".equalsIgnoreCase(encoding)) {
				in = new GZIPInputStream(in);
			}

			// The caller must close this reader to release the connection.
			return new InputStreamReader(in, charset);

		} catch (ProtocolException pe) {

			throw new SOAPException("Invalid Protocol", pe);

		} catch (MalformedURLException mue) {

			throw new SOAPException("Target URI not valid", mue);

		} catch (IOException ioe) {

			if (con != null) {
				BufferedReader br = null;

				try {
					// Reads the rest of the body line by line. Read errors are ignored, and only a
					// failure to close the reader replaces the original cause.
					br = new BufferedReader(new InputStreamReader(
							con.getInputStream()));

					StringBuffer sb = new StringBuffer();
					String data = null;

					while ((data = br.readLine()) != null) {
						sb.append(data);
					}
				} catch (IOException handled) {
				} finally {
					try {
						if (br != null) {
							br.close();
						}
					} catch (Exception ec) {
						throw new SOAPException("Could not close error stream ", ec);
					}
				}
			}

			throw new SOAPException("Connection error", ioe);

		} catch (SOAPException se) {

			// Rethrown unchanged, so the status errors above are not rewrapped by the catch-all
			// below.
			throw se;

		} catch (Throwable t) {

			t.printStackTrace();
			throw new SOAPException(t.getMessage(), t);
		}
	}
}
