/*
 * Keeps a result's separated Y-axis part and body in temporary XML files. Each File is stored in
 * the HTTP session under a name built from PREFIX, a table id and ".yAxis" or ".body". The id
 * returned by cacheResult is the key getYAxis, getBody and remove take later. None of the public
 * methods read their dummy parameter.
 */
package de.dorlevex.web.server.transform;

import de.dorlevex.xml.data.result.ResultType;
import de.dorlevex.xml.util.XMLHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.Enumeration;

import javax.servlet.http.HttpSession;

/**
 * Ein Helferlein um den Umgang mit den im Result enthaltenen Y-Achsen- und
 * Daten-Teil zu ermöglichen.
 * 
 */
public class ResultCache {
	private static final String PREFIX = "iolap.resultcache.";
	/**
	 * One counter for all sessions, starting at 1. It is incremented under the class lock, so
	 * concurrent calls get distinct ids.
	 */
	private static int nextTableId = 1;
	
	public static String cacheResult(HttpSession session, int dummy, ResultType result) throws Exception {
		String tableId;
		synchronized (ResultCache.class) { tableId = Integer.toString(nextTableId++); }
		String prefix = PREFIX + tableId;
		
		// YAchse separieren und cachen
		ResultType axis = ResultReducer.getYAxis(result);
		// The axis file is stored before the body is marshalled, so a failure there leaves the
		// axis attribute already in the session.
		cacheResult(session, prefix + ".yAxis", axis);
		
		// Body separieren und cachen
		ResultType body = ResultReducer.getBody(result);
		cacheResult(session, prefix + ".body", body);
		
		return tableId;
	}
	
	public static ResultType getYAxis(HttpSession session, int dummy, String tableId) throws Exception {
		String name = PREFIX + tableId + ".yAxis";
		return getCachedResult(session, name);
	}

	public static ResultType getBody(HttpSession session, int dummy, String tableId) throws Exception {
		String name = PREFIX + tableId + ".body";
		return getCachedResult(session, name);
	}

	public static void remove(HttpSession session, int dummy, String tableId) {
		// delete the cache
		for (Enumeration<String> e = session.getAttributeNames(); e.hasMoreElements();) {
			String name = e.nextElement();
			// The trailing dot keeps id "1" from matching attributes of id "12". Every matching
			// attribute must hold a File.
			if (name.startsWith(PREFIX + tableId + ".")) {
				File file = (File) session.getAttribute(name);
				file.delete();
				session.removeAttribute(name);				
			}
		}		
	}
	
	/** 
	 * Cacht das Resultat. 
	 */
	private static void cacheResult(HttpSession session, String name, ResultType result) throws Exception {
		File file = File.createTempFile("result", "xml");
		// The file is registered before writing, so a failed marshal leaves the attribute pointing
		// at a partial file.
		session.setAttribute(name, file);
		FileOutputStream out = new FileOutputStream(file);
		try {
			XMLHelper.marshal(result, out);
		} finally {
			out.close();
		}
	}

	/** 
	 * Liest das gecachte Ergebnis wieder aus.
	 */
	private static ResultType getCachedResult(HttpSession session, String name) throws Exception {
		// An unknown name yields null, and new FileReader(null) throws NullPointerException.
		File file = (File) session.getAttribute(name);
		FileReader fr = new FileReader(file);
		try {
			return XMLHelper.unmarshal(fr, ResultType.class);
		} finally {
			fr.close();
		}
	}
}
