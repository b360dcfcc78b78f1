package de.dorlevex.util;

import de.dorlevex.util.file.FileUtils;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Helpers for links: encoding, absolute/relative paths and resolving against a base.
 */
public class URLHelper {

	private static final Pattern SCHEME = Pattern.compile("^[A-Za-z][A-Za-z0-9+.\\-]*:.*", Pattern.DOTALL);

	/**
	 * Encodes a text as a query parameter value (UTF-8); null gives "".
	 */
	public static String encodeURL(String s) {
		if (s == null) {
			return "";
		}
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * True for a path from the root ("/a/b") and for a link with a scheme ("http://h/x",
	 * "mailto:x").
	 */
	public static boolean isAbsolute(String url) {
		if (url == null) {
			return false;
		}
		return url.startsWith("/") || url.startsWith("\\") || SCHEME.matcher(url).matches();
	}

	/**
	 * Resolves a path relative to the base folder and returns it from the root, with "." and ".."
	 * resolved: ("img/a.gif", "reports") gives "/reports/img/a.gif", ("../x.model", "a/b") gives
	 * "/a/x.model". Absolute paths and links are returned unchanged.
	 */
	public static String makeAbsolute(String path, String base) {
		if (path == null || isAbsolute(path)) {
			return path;
		}
		String joined = (base == null ? "" : base) + "/" + path;
		StringBuilder result = new StringBuilder("/").append(FileUtils.cleanPath(joined));
		if (result.length() > 1 && path.endsWith("/")) {
			result.append('/');
		}
		return result.toString();
	}

	/**
	 * The full URL of a link on the web server at base (e.g. "http://host:8080/iolap"): links with
	 * a scheme stay, "/x" is taken from the server root, anything else from base. Characters not
	 * allowed in a URL path, like spaces, are encoded.
	 */
	public static String encodeLinkWithBase(String link, String base) {
		if (link == null || SCHEME.matcher(link).matches() || base == null) {
			return link;
		}
		try {
			String path = link;
			String query = "";
			int index = link.indexOf('?');
			int hash = link.indexOf('#');
			if (hash != -1 && (index == -1 || hash < index)) {
				index = hash;
			}
			if (index != -1) {
				path = link.substring(0, index);
				query = link.substring(index);
			}
			String encoded = new URI(null, null, path, null).toASCIIString().replaceAll("%25([0-9A-Fa-f]{2})", "%$1") + query;
			String baseFolder = base.endsWith("/") ? base : base + "/";
			return new URI(baseFolder).resolve(encoded).toString();
		} catch (Exception e) {
			return link.startsWith("/") || base.endsWith("/") ? base + link : base + "/" + link;
		}
	}

	/**
	 * The size of the image at the URL, or null if it cannot be read.
	 */
	public static Dimension imageWidth(String url) {
		try {
			BufferedImage image = ImageIO.read(new URL(url));
			if (image == null) {
				return null;
			}
			return new Dimension(image.getWidth(), image.getHeight());
		} catch (Exception e) {
			return null;
		}
	}
}
