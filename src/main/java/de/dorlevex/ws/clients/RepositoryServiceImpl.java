/*
 * Client for the remote repository operations (folders, resources, crontabs, encryption, locks and
 * temporary resources). Each method passes the operation name and its arguments, each preceded by
 * its Java class, to the inherited send, then converts the reply with the matching inherited parse
 * method: parseError where nothing is returned, otherwise parseString, parseStringArray,
 * parseBoolean, parseLong or parseByteArray. The argument classes are looked up by name on first
 * use and cached in static fields shared by all instances.
 */
package de.dorlevex.ws.clients;

import de.dorlevex.soap.client.Cookies;
import de.dorlevex.soap.client.SOAPClient;
import de.dorlevex.soap.client.SOAPException;
import de.dorlevex.ws.interfaces.RepositoryService;

import java.io.IOException;

/**
 * SOAP client for the repository service
 */
public class RepositoryServiceImpl extends SOAPClient implements RepositoryService {

	/**
	 * Create a RepositoryServiceImpl object with plain authentication
	 * 
	 * @param url
	 * @param user
	 * @param password
	 * @throws IOException 
	 */
	public RepositoryServiceImpl(String url, String user, String password) throws IOException {

		// Passes no cookies to the full constructor.
		this(url, user, password, null);
	}

	/**
	 * Create a RepositoryServiceImpl object with plain or cookie authentication
	 * 
	 * @param url
	 * @param user
	 * @param password
	 * @param cookies
	 * @throws IOException 
	 */
	public RepositoryServiceImpl(String url, String user, String password, Cookies cookies) throws IOException {

		// The WSDL address is the base URL plus a fixed suffix: a base "x" gives
		// "x/services/RepositoryService.wsdl", and a base ending in '/' gives a doubled slash.
		super(url + "/services/RepositoryService.wsdl", user, password, cookies);
	}

	/**
	 * ping
	 */
	public void ping() throws SOAPException {

		// The operation takes no arguments; only parseError looks at the reply.
		parseError(send("ping"));
	}

	/**
	 * getRepositoryPath
	 */
	public String getRepositoryPath() throws SOAPException {

		return parseString(send("getRepositoryPath"));
	}

	/**
	 * listFolders
	 */
	public String[] listFolders(String path, String type) throws SOAPException {

		// The conditional fills the shared stringClass on first use and reuses it afterwards;
		// arguments go as class then value, path before type.
		return parseStringArray(send("listFolders", stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
				path,
				stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
				type));
	}

	/**
	 * createFolder
	 */
	public void createFolder(String path) throws SOAPException {

		// The path is the single argument; the reply carries no value and only goes through
		// parseError.
		parseError(send("createFolder", stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
				path));
	}

	/**
	 * renameFolder
	 */
	public void renameFolder(String path, String newPath) throws SOAPException {

		// Old path first, new path second; copyFolder below uses the same order.
		parseError(send("renameFolder", stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
				path,
				stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
				newPath));
	}

	/**
	 * copyFolder
	 */
	public void copyFolder(String path, String newPath) throws SOAPException {

		parseError(send("copyFolder", stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
				path,
				stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
				newPath));
	}

	/**
	 * deleteFolder
	 */
	public void deleteFolder(String path) throws SOAPException {

		// Same single-path shape as createFolder.
		parseError(send("deleteFolder", stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
				path));
	}

	/**
	 * listCrontabs
	 */
	public String[] listCrontabs(boolean onlyActive) throws SOAPException {

		// The flag is boxed because send takes objects.
		return parseStringArray(send("listCrontabs", booleanClass == null ? booleanClass = classForName("java.lang.Boolean") : booleanClass,
				Boolean.valueOf(onlyActive)));
	}

	/**
	 * listResources
	 */
	public String[] listResources(String ruleOrPath, String type) throws SOAPException {

		// The first argument takes either a rule or a path, as its name says; the names come back
		// as a string array.
		return parseStringArray(send("listResources", stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
				ruleOrPath,
				stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
				type));
	}

	/**
	 * resourceExists
	 */
	public boolean resourceExists(String path) throws SOAPException {

		// parseBoolean turns the reply into the existence flag for the path.
		return parseBoolean(send("resourceExists", stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
				path));
	}

	/**
	 * getResourceTimestamp
	 */
	public long getResourceTimestamp(String path) throws SOAPException {

		// The timestamp comes back as a long via parseLong.
		return parseLong(send("getResourceTimestamp", stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
				path));
	}

	/**
	 * loadResource
	 */
	public byte[] loadResource(String path) throws SOAPException {

		// The stored content comes back as raw bytes via parseByteArray.
		return parseByteArray(send("loadResource", stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
				path));
	}

	/**
	 * storeResource
	 */
	public void storeResource(String path, byte[] content) throws SOAPException {

		// The content goes as base64Binary.
		parseError(send("storeResource", stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
				path,
				byteArrayClass == null ? byteArrayClass = classForName("[B") : byteArrayClass,
				content));
	}

	/**
	 * encryptResource
	 */
	public void encryptResource(String path, String password) throws SOAPException {

		// The password travels as a plain string argument after the path; decryptResource sends
		// the same pair.
		parseError(send("encryptResource", stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
				path,
				stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
				password));
	}

	/**
	 * decryptResource
	 */
	public void decryptResource(String path, String password) throws SOAPException {

		parseError(send("decryptResource", stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
				path,
				stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
				password));
	}

	/**
	 * isEncrypted
	 */
	public boolean isEncrypted(String path) throws SOAPException {

		// Reports through parseBoolean whether the resource at the path is encrypted.
		return parseBoolean(send("isEncrypted", stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
				path));
	}

	/**
	 * copyResource
	 */
	public void copyResource(String path, String newPath) throws SOAPException {

		// Source path first, target second, the order renameResource uses too.
		parseError(send("copyResource", stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
				path,
				stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
				newPath));
	}

	/**
	 * renameResource
	 */
	public void renameResource(String path, String newPath) throws SOAPException {

		parseError(send("renameResource", stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
				path,
				stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
				newPath));
	}

	/**
	 * deleteResource
	 */
	public void deleteResource(String path) throws SOAPException {

		// The path is the single argument; the reply only goes through parseError.
		parseError(send("deleteResource", stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
				path));
	}

	/**
	 * setTemporaryResource
	 */
	public String setTemporaryResource(String data, String extension) throws SOAPException {

		// The server stores the content under a new temporary name (first argument: the data,
		// second: the file extension) and returns that name.
		return parseString(send("setTemporaryResource", stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
				data,
				stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
				extension));
	}

	/**
	 * checkAccess
	 */
	public boolean checkAccess(String type, String path) throws SOAPException {

		// The order is reversed here: type comes first and path second, unlike the path-first
		// operations above.
		return parseBoolean(send("checkAccess", stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
				type,
				stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
				path));
	}

	/**
	 * lockResource
	 */
	public void lockResource(String path) throws SOAPException {

		// Lock operations each take only the path: lockResource and unlockResource go through
		// parseError, while getResourceLock returns a string.
		parseError(send("lockResource", stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
				path));
	}

	/**
	 * getResourceLock
	 */
	public String getResourceLock(String path) throws SOAPException {

		return parseString(send("getResourceLock", stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
				path));
	}

	/**
	 * unlockResource
	 */
	public void unlockResource(String path) throws SOAPException {

		parseError(send("unlockResource", stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
				path));
	}

	// Loads a class by name, turning a missing class into an error
	private static Class classForName(String name) {
		// Class.forName resolves the name through the class's own loader.
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// A missing class becomes NoClassDefFoundError, an unchecked error, so the remote
			// methods need not declare ClassNotFoundException.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * The class caches are static and filled without locking; concurrent first calls may each look
	 * a class up, and each stores the same Class object.
	 */
	static Class stringClass    = null;
	static Class booleanClass   = null;
	/**
	 * "[B" is the JVM binary name of byte[], the class storeResource sends its content under.
	 */
	static Class byteArrayClass = null;
}
