/*
 * Decides whether a session may execute or administer entries of a repository folder, using rules
 * from a ".access" file. The constructor searches from the folder upward and keeps only the
 * nearest file that holds rules, together with the folder path leading down from it. canExecute
 * and canAdmin let the manager role through and otherwise apply that file's grant and deny rules
 * in order. Parsed files are cached across instances and reloaded when the repository timestamp
 * changes.
 */
package de.dorlevex.server.repository;

import de.dorlevex.server.Engine;
import de.dorlevex.util.StringHelper;
import de.dorlevex.util.file.FileUtils;
import de.dorlevex.xml.data.access.AccessRule;
import de.dorlevex.xml.data.access.AccessinfoType;
import de.dorlevex.xml.data.access.DenyType;
import de.dorlevex.xml.data.access.GrantType;
import de.dorlevex.xml.util.XMLHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AccessManager {
	public static final String FILENAME_ACCESS = ".access";
	private static final String VARIABLE_USER = "$user";
	public static final String ACCESS_EXECUTE = "execute";
	public static final String ACCESS_ADMIN = "admin";
	
	private IRepository repository; 
	private HasRoles _session;
	private AccessinfoType _accessInfo = null;
	/**
	 * Path from the folder holding the governing .access file down to the requested folder, ending
	 * in '/'; it is empty when the file sits in the requested folder itself.
	 */
	private String _entryPrefix = null;
	/**
	 * Parse cache shared by all instances and keyed by resource path; it is used only inside the
	 * constructor's lock on the repository.
	 */
	private static Map<String,Long> _timestamps = new HashMap<String,Long>();
	private static Map<String,AccessinfoType> _objects = new HashMap<String,AccessinfoType>();
	private String folder;

	public AccessManager(IRepository repository, HasRoles session, String folder) throws IOException {
		try {
			this._session = session;
			this.repository = repository;
			this.folder = folder;
			
			synchronized (repository) {
				String entryPrefix = "";
				// Stops at the first .access file with at least one rule; files higher up are not
				// merged in.
				for (;;) {
					String accessPath = folder + "/" + FILENAME_ACCESS;
					if (repository.resourceExists(accessPath)) {
						AccessinfoType accessInfo = (AccessinfoType) unmarshal(accessPath);	
						if (accessInfo.getContent() != null && accessInfo.getContent().size() > 0) {
							this._accessInfo = accessInfo;
							this._entryPrefix = entryPrefix;
						
							// rechte gefunden, bereite den Rest vor (keine Vererbung gewollt)
							return;
						}
					}
					if (folder == null || folder.length() == 0 || folder.equals("/")) {
						return; // unterste ebene erreicht
					} 
					String lastFolder = folder;
					int index = folder.lastIndexOf('/');
					if (index != -1) {
						lastFolder = folder.substring(index + 1);
					}
					// Example: searching from "x/y" with no rules there, the prefix becomes "y/"
					// before the parent folder is checked.
					entryPrefix = lastFolder + "/" + entryPrefix;
					folder = FileUtils.getParentFolder(folder);
					if (folder == null) {
						folder = ""; // unterste ebene erreicht
					}
				}
			} // synchronized
		}
		catch(Throwable e) {
			throw new IOException(e);
		}
	} 
	
	public boolean canExecute(String entry) throws IOException {
		try {
			if (isStandardFolder()) {
				return true;
			}
			if (canPerformAction(entry, ACCESS_EXECUTE, true)) {
				return true;
			}
			// Admin permission also grants execution.
			return canAdmin(entry);
		}
		catch(Exception e) {
			throw new IOException(e.getMessage());
		}
	}

	public boolean canAdmin(String entry) throws IOException {
		try {
			if (isStandardFolder()) {
				return true;
			}
			return canPerformAction(entry, ACCESS_ADMIN, true);
		}
		catch(Exception e) {
			throw new IOException(e.getMessage());
		}
	}
	
	private boolean isStandardFolder() {
		if (folder == null) {
			return false;
		}
		if (folder.equalsIgnoreCase(".bookmarks")) {
			return true;
		}
		if (folder.equalsIgnoreCase(".crontabs")) {
			return true;
		}
		if (folder.equalsIgnoreCase(".expressions")) {
			return true;
		}
		return false;		
	}
	
	private boolean canPerformAction(String entry, String action, boolean defaultResult) throws Exception {
		try {
			if (_session.isInRole(Engine.getConfig().getManagerRole())) {
				return true;
			}
			
			// If no rule file was found anywhere up the tree, both callers pass true, so access is
			// open.
			if (_accessInfo == null) {
				return defaultResult;
			}
			
			// remove path part so that there is just the file name
			String fileName = FileUtils.getFileName(entry);
	
			if (_accessInfo.getContent() != null) {
				// Rules are evaluated in file order and the first matching grant or deny decides;
				// if none matches, access is refused.
				for (AccessRule element: _accessInfo.getContent()) {
					if (element instanceof GrantType) {
						GrantType grant = (GrantType)element;
						if (match(grant.getAction(), grant.getEntry(), grant.getUser(), grant.getRole(), action, fileName, _entryPrefix)) {
							return true;
						}
					} else if (element instanceof DenyType) {
						DenyType deny = (DenyType)element;
						if (match(deny.getAction(), deny.getEntry(), deny.getUser(), deny.getRole(), action, fileName, _entryPrefix)) {
							return false;
						}
					}
				}
				return false;
			}
			return false;
		}
		catch (IOException e) {
			return false;
		}
	}

	private boolean match(String actionPattern, String entryPattern, String userPattern, String rolePattern, String action, String entry, String prefix) throws Exception {
		if (!listCompare(actionPattern, action))  {
			return false;
		}

		String userName;
		userName= _session.getUser();

		if (!listCompare(userPattern, userName)) {
			return false;
		}

		// Entry patterns are matched against the path relative to the rule file, e.g. prefix "y/"
		// plus "report" gives "y/report".
		if (!listCompare(entryPattern, prefix + entry))  {
			return false;
		}

		// Once action, user and entry all match, the rule applies if its role list contains "*" or
		// any role of the session.
		String[] roles = StringHelper.splitString(rolePattern);
		for (int n = 0; n < roles.length; n++) {
			String role = roles[n].trim();
			if (role.equals("*")) {
				return true;
			}
			if(_session.isInRole(role)) {
				return true;
			}
		}
		return false;
	}

	// returns true if value matches an entry of the list - or if value is null
	private boolean listCompare(String pattern, String value) throws Exception {
		// A rule attribute that is absent never matches, which disables the whole rule; a null
		// value matches any pattern.
		if (pattern == null) {
			return false;
		}
		if (value == null) {
			return true;
		}

		// "$user" is replaced with the session's user name first, so a rule can refer to the
		// caller's own name.
		pattern = StringHelper.replace(pattern,VARIABLE_USER,_session.getUser());

		// case insensitive matching
		pattern = pattern.toUpperCase();
		value = value.toUpperCase();
		
		String[] patterns = StringHelper.splitString(pattern);
		for(int n = 0; n < patterns.length; n++) {
			if (StringHelper.compareWithWildcards(patterns[n].trim(), value)) {
				return true;
			}
		}
		return false;
	}
	
	private Object unmarshal(String fileName) throws Exception {
		long newTimestamp = repository.getResourceTimestamp(fileName);
		Long oldTimestampLong = _timestamps.get(fileName);
		long oldTimestamp = oldTimestampLong != null ? oldTimestampLong.longValue() : 0;
		// Ist die Datei im Memory-Cache
		if (oldTimestamp == newTimestamp) {
			return _objects.get(fileName);
		}

		// file is not in memory cache - load it new!
		byte[] data = repository.loadResource(fileName);

		if (data == null) {
			throw new IOException("Unable to read file " + fileName);
		}

		AccessinfoType object = XMLHelper.unmarshal(data, AccessinfoType.class);
		_objects.put(fileName, object);
		_timestamps.put(fileName, Long.valueOf(newTimestamp));
		
		return object;
	}
}
