package de.dorlevex.web.server;

import com.google.gwt.user.server.rpc.RPC;
import com.google.gwt.user.server.rpc.impl.ServerSerializationStreamReader;
import com.google.gwt.user.server.rpc.impl.ServerSerializationStreamWriter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Calls the portal's GWT-RPC services as the compiled client would, in one HTTP session: the request is
 * written by GWT's own ServerSerializationStreamWriter and turned into the request form
 * ("7|flags|n|strings|tokens|"), the answer ("//OK[tokens reversed,[strings],flags,7]") is read back by
 * ServerSerializationStreamReader. The relay services get a relay-id and are polled with _GET_NEXT_.
 */
public class GwtRpcClient {

	/** A "//EX" answer; the message holds the answer's strings (exception type and message). */
	public static class RpcException extends Exception {
		private static final long serialVersionUID = 1L;

		RpcException(String message) {
			super(message);
		}
	}

	private static final Map<Class<?>, String> PRIMITIVES = new HashMap<>();
	static {
		PRIMITIVES.put(boolean.class, "Z");
		PRIMITIVES.put(byte.class, "B");
		PRIMITIVES.put(char.class, "C");
		PRIMITIVES.put(double.class, "D");
		PRIMITIVES.put(float.class, "F");
		PRIMITIVES.put(int.class, "I");
		PRIMITIVES.put(long.class, "J");
		PRIMITIVES.put(short.class, "S");
	}

	private final String url;
	private String sessionCookie;
	private int nextRelayId = 1;

	public GwtRpcClient(String url) {
		this.url = url;
	}

	public String getSessionCookie() {
		return sessionCookie;
	}

	/** Calls iface.method on the servlet at portal/servlet and returns its decoded result. */
	public Object call(String servlet, Class<?> iface, String method, Object... args) throws Exception {
		Method m = null;
		for (Method candidate : iface.getMethods())
			if (candidate.getName().equals(method))
				m = candidate;
		Class<?>[] types = m.getParameterTypes();
		ServerSerializationStreamWriter w = new ServerSerializationStreamWriter(RPC.getDefaultSerializationPolicy(), 7);
		w.prepareToWrite();
		w.writeString(url + "/portal/");
		w.writeString("nopolicy");
		w.writeString(iface.getName());
		w.writeString(method);
		w.writeInt(types.length);
		for (Class<?> type : types)
			w.writeString(PRIMITIVES.containsKey(type) ? PRIMITIVES.get(type) : type.getName());
		for (int n = 0; n < types.length; n++)
			w.serializeValue(args[n], types[n]);
		String id = Integer.toString(nextRelayId++);
		String answer = post(servlet, toRequest(w.toString(), ""), id);
		while (answer.isEmpty())
			answer = post(servlet, "_GET_NEXT_", id);
		if (answer.startsWith("//EX"))
			throw new RpcException(String.join(" ", parse(answer.substring(4)).strings));
		if (!answer.startsWith("//OK"))
			throw new IllegalStateException(answer);
		if (m.getReturnType() == void.class)
			return null;
		ServerSerializationStreamReader r = new ServerSerializationStreamReader(getClass().getClassLoader(), null);
		// the reader first takes the module base and policy name of a request: none here
		r.prepareToRead(toRequest(answer.substring(4), "0|0|"));
		return r.deserializeValue(m.getReturnType());
	}

	/** One POST; polls again (empty answer) until the answer names the call id. */
	private String post(String servlet, String body, String id) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url + "/portal/" + servlet).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/x-gwt-rpc; charset=utf-8");
		c.setRequestProperty("X-GWT-Permutation", "nopolicy");
		c.setRequestProperty("relay-id", id);
		if (sessionCookie != null)
			c.setRequestProperty("Cookie", sessionCookie);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		if (c.getResponseCode() != 200)
			throw new IllegalStateException("HTTP " + c.getResponseCode() + " from " + servlet);
		keepSession(c);
		String answer;
		try (InputStream in = c.getInputStream()) {
			answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		if ("1".equals(c.getHeaderField("relay-stop")))
			throw new IllegalStateException("no call pending on " + servlet);
		if (!answer.isEmpty() && c.getHeaderField("relay-id") != null && !id.equals(c.getHeaderField("relay-id")))
			throw new IllegalStateException("answer of another call: " + c.getHeaderField("relay-id"));
		return answer;
	}

	private void keepSession(HttpURLConnection c) {
		for (String cookie : c.getHeaderFields().getOrDefault("Set-Cookie", Collections.emptyList()))
			if (cookie.startsWith("JSESSIONID="))
				sessionCookie = cookie.substring(0, cookie.indexOf(';'));
	}

	/** The parts of a JavaScript array as GWT writes it: tokens in reading order and the string table. */
	private static class Parsed {
		List<String> tokens = new ArrayList<>();
		List<String> strings = new ArrayList<>();
	}

	/** "[t_n,...,t_1,["s1",...],flags,version]" (also "].concat([" joins) into its parts. */
	private static Parsed parse(String array) {
		List<Object> elements = new ArrayList<>();
		List<String> nested = null;
		String s = array.replace("].concat([", ",");
		for (int i = 1; i < s.length() - 1; i++) {
			char ch = s.charAt(i);
			if (ch == ',' || ch == ' ')
				continue;
			if (ch == '[') {
				nested = new ArrayList<>();
				continue;
			}
			if (ch == ']') {
				elements.add(nested);
				nested = null;
				continue;
			}
			StringBuilder sb = new StringBuilder();
			if (ch == '"' || ch == '\'') {
				for (i++; s.charAt(i) != ch; i++) {
					char x = s.charAt(i);
					if (x == '\\') {
						x = s.charAt(++i);
						if (x == 'u' || x == 'x') {
							int len = x == 'u' ? 4 : 2;
							x = (char) Integer.parseInt(s.substring(i + 1, i + 1 + len), 16);
							i += len;
						}
						else if (x == 'n')
							x = '\n';
						else if (x == 'r')
							x = '\r';
						else if (x == 't')
							x = '\t';
						else if (x == '0')
							x = '\0';
					}
					sb.append(x);
				}
			}
			else {
				for (; i < s.length() - 1 && s.charAt(i) != ',' && s.charAt(i) != ']'; i++)
					sb.append(s.charAt(i));
				i--;
			}
			if (nested != null)
				nested.add(sb.toString());
			else
				elements.add(sb.toString());
		}
		Parsed p = new Parsed();
		for (int n = elements.size() - 4; n >= 0; n--)
			p.tokens.add((String) elements.get(n));
		@SuppressWarnings("unchecked")
		List<String> table = (List<String>) elements.get(elements.size() - 3);
		p.strings.addAll(table);
		return p;
	}

	/** The request form of a written stream: "7|0|n|strings...|" + head + "tokens...|". */
	private static String toRequest(String array, String head) {
		Parsed p = parse(array);
		StringBuilder sb = new StringBuilder("7|0|").append(p.strings.size()).append('|');
		for (String string : p.strings)
			sb.append(string.replace("\\", "\\\\").replace("|", "\\!").replace("\0", "\\0")).append('|');
		sb.append(head);
		for (String token : p.tokens)
			sb.append(token).append('|');
		return sb.toString();
	}

	/** GET of a path below the web application, in this session; answers status and body. */
	public String[] get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
		c.setInstanceFollowRedirects(false);
		if (sessionCookie != null)
			c.setRequestProperty("Cookie", sessionCookie);
		int status = c.getResponseCode();
		keepSession(c);
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null)
			try (InputStream i = in) {
				i.transferTo(out);
			}
		String location = c.getHeaderField("Location");
		return new String[] { Integer.toString(status), out.toString(StandardCharsets.ISO_8859_1), location,
				c.getContentType() };
	}
}
