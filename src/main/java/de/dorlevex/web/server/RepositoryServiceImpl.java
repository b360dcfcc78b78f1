/*
 * Serves the portal's repository requests on the server. It forwards them to the repository web
 * service from getRepositoryService and converts stored bytes to and from XML-bound types with
 * XMLHelper. Most public operations catch any Throwable, report it with showError and rethrow what
 * reduceError returns. Listings build GWTFileInfo entries: folders take titles from their index
 * info through IndexHelper, and files take attributes read by loadFile. Both go into TreeSets, so
 * the comparator decides the order and drops entries it rates equal. Per-user data lives under
 * fixed names: crontabs under .crontabs, and bookmarks under .bookmarks with a shared .default
 * file used as a fallback.
 */
package de.dorlevex.web.server;

import de.dorlevex.soap.client.SOAPException;
import de.dorlevex.util.StringHelper;
import de.dorlevex.web.client.portal.service.GWTException;
import de.dorlevex.web.client.portal.service.repository.GWTFileInfo;
import de.dorlevex.web.client.portal.service.repository.QueryInfo;
import de.dorlevex.web.client.portal.service.repository.RepositoryService;
import de.dorlevex.web.server.navigation.BookmarkHelper;
import de.dorlevex.web.server.navigation.IndexHelper;
import de.dorlevex.web.server.util.EnvironmentHelper;
import de.dorlevex.xml.data.access.AccessinfoType;
import de.dorlevex.xml.data.bookmark.BookmarkType;
import de.dorlevex.xml.data.cron.CrontabType;
import de.dorlevex.xml.data.info.InfoType;
import de.dorlevex.xml.data.link.LinkType;
import de.dorlevex.xml.data.link.ParameterType;
import de.dorlevex.xml.data.link.ValueType;
import de.dorlevex.xml.data.query.MultiplequeryType;
import de.dorlevex.xml.refactor.QueryConverter;
import de.dorlevex.xml.util.XMLHelper;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletException;

import org.apache.commons.io.IOUtils;
import org.jibx.runtime.JiBXException;

@SuppressWarnings("serial")
public class RepositoryServiceImpl extends BasicServiceImpl implements
		RepositoryService {
	/**
	 * Together with FOLDER_BOOKMARKS this forms a user's bookmark path,
	 * ".bookmarks/<user>.userbookmarks"; both are package-visible.
	 */
	static final String EXTENSION_USERBOOKMARKS = ".userbookmarks";
	static final String FOLDER_BOOKMARKS = ".bookmarks";
	private static final String EXTENSION_QUERY = ".query";
	private static final String EXTENSION_PIVOT = ".pivot";
	private static final String EXTENSION_RESULT = ".result";
	private static final String EXTENSION_LINK = ".link";
	private static final String EXTENSION_HTML = ".html";
	private static final String EXTENSION_HTM = ".htm";
	private static final String EXTENSION_PDF = ".pdf";
	private static final String EXTENSION_XLS = ".xls";
	private static final String EXTENSION_XLSX = ".xlsx";
	private static final String EXTENSION_DOC = ".doc";
	private static final String EXTENSION_DOCX = ".docx";
	private static final String EXTENSION_PPT = ".ppt";
	private static final String EXTENSION_PPTX = ".pptx";

	@Override
	public boolean checkAccess(String path, String access) throws GWTException {
		try {
			// The repository service takes the access level first and the path second, so the two
			// arguments are swapped here.
			return getRepositoryService().checkAccess(access, path);
		} catch (Throwable e) {
			showError(e);
			throw reduceError(e);
		}
	}

	@Override
	public String loadResourceAsString(String filename) throws GWTException {
		try {
			byte[] data = getRepositoryService().loadResource(filename);
			if (data == null) {
				return null;
			}
			// The bytes are decoded with the platform default charset; a missing resource yields
			// null rather than an error.
			return new String(data);
		} catch (Throwable e) {
			showError(e);
			throw reduceError(e);
		}
	}

	@Override
	public void renameFolder(String source, String dest) throws GWTException {
		try {
			getRepositoryService().renameFolder(source, dest);
		} catch (Throwable e) {
			showError(e);
			throw reduceError(e);
		}
	}

	@Override
	public void renameResource(String source, String dest) throws GWTException {
		try {
			getRepositoryService().renameResource(source, dest);
		} catch (Throwable e) {
			showError(e);
			throw reduceError(e);
		}
	}
	
	@Override
	public InfoType loadFolderInfo(String filename) throws GWTException {
		try {
			// Folder metadata lives in a ".info" resource inside the folder, so "reports" reads
			// "reports/.info"; a missing file yields null.
			byte[] data = getRepositoryService().loadResource(filename + "/.info");
			if (data == null) {
				return null;
			}
			return XMLHelper.unmarshal(data, InfoType.class);
		} catch (Throwable e) {
			showError(e);
			throw reduceError(e);
		}
	}

	@Override
	public AccessinfoType loadAccessInfo(String filename) throws GWTException {
		try {
			// Access settings are read from the folder's ".access" resource; unlike
			// storeAccessInfo, the suffix is appended here.
			byte[] data = getRepositoryService().loadResource(filename + "/.access");
			if (data == null) {
				return null;
			}
			return XMLHelper.unmarshal(data, AccessinfoType.class);
		} catch (Throwable e) {
			showError(e);
			throw reduceError(e);
		}
	}

	@Override
	public CrontabType loadCrontab(String user) throws GWTException {
		try {
			byte[] data = getRepositoryService().loadResource(getCrontabFilename(user));
			if (data == null) {
				return null;
			}
			return XMLHelper.unmarshal(data, CrontabType.class);
		} catch (Throwable e) {
			showError(e);
			throw reduceError(e);
		}
	}

	@Override
	public void copyFolder(String source, String dest) throws GWTException {
		try {
			getRepositoryService().copyFolder(source, dest);
		} catch (Throwable e) {
			showError(e);
			throw reduceError(e);
		}
	}

	@Override
	public void copyResource(String source, String dest) throws GWTException {
		try {
			getRepositoryService().copyResource(source, dest);
		} catch (Throwable e) {
			showError(e);
			throw reduceError(e);
		}
	}

	@Override
	public void saveCrontab(String user, CrontabType crontab) throws GWTException {
		try {
			String xml = XMLHelper.marshalToString(crontab);
			// The XML is written to the same name loadCrontab reads, so a save followed by a load
			// round-trips through getCrontabFilename.
			getRepositoryService().storeResource(getCrontabFilename(user), xml.getBytes());
		} catch (Throwable e) {
			showError(e);
			throw reduceError(e);
		}
	}
	
	/**
	 * Builds the per-user crontab path, e.g. user "u1" gives ".crontabs/u1.crontab"; the user name
	 * is inserted unchanged.
	 */
	public static String getCrontabFilename(String user) {
		return ".crontabs" + "/" + user + ".crontab";
	}

	@Override
	public void createFolder(String key) throws GWTException {
		try {
			getRepositoryService().createFolder(key);
		} catch (Throwable e) {
			showError(e);
			throw reduceError(e);
		}
	}

	@Override
	public void deleteFolder(String key) throws GWTException {
		try {
			getRepositoryService().deleteFolder(key);
		} catch (Throwable e) {
			showError(e);
			throw reduceError(e);
		}
	}

	@Override
	public void deleteResource(String key) throws GWTException {
		try {
			getRepositoryService().deleteResource(key);
		} catch (Throwable e) {
			showError(e);
			throw reduceError(e);
		}
	}

	@Override
	public GWTFileInfo[] findResources(String keyword) throws GWTException {
		try {
			// A TreeSet with this comparator keeps the results ordered and holds entries it rates
			// equal only once, which matters because search can add one file twice.
			FileComparator comparator = new FileComparator(false);
			Set<GWTFileInfo> set = new TreeSet<GWTFileInfo>(comparator);
			// A null or blank keyword skips the search, so an empty array is returned; otherwise "
			// Sales " becomes "*sales*" and is matched from the root folder.
			if (keyword != null && keyword.trim().length() > 0) {
				search(set, "/", "*" + keyword.trim().toLowerCase() + "*");
			}
			return set.toArray(new GWTFileInfo[0]);
		} catch (Throwable e) {
			showError(e);
			throw reduceError(e);
		}
	}

	@Override
	public GWTFileInfo[] listResources(String folder, String access, boolean loadAll, boolean preload) throws GWTException {
		try {
			List<GWTFileInfo> result = new ArrayList<GWTFileInfo>();
			boolean sortDefault = false;
			// The listed folder's own index info decides whether both folders and files are sorted
			// by file name; without it the comparator gets false.
			InfoType info = IndexHelper.loadIndexInfo(getRepositoryService(), folder);
			if (info != null) {
				sortDefault = info.isSortByFilename();
			}
			FileComparator comparator = new FileComparator(sortDefault);
			Set<GWTFileInfo> folderList = new TreeSet<GWTFileInfo>(comparator);
			// With loadAll the folder list is taken at admin level, otherwise at the caller's
			// access level; the admin list is always fetched as well, to fill canAdmin.
			String[] folders = getRepositoryService().listFolders(folder, loadAll ? "admin" : access);
			String[] foldersAdmin = getRepositoryService().listFolders(folder, "admin");
			for (int i = 0; i < folders.length; i++) {
				if (IndexHelper.isVisible(folders[i])) {
					info = IndexHelper.loadIndexInfo(getRepositoryService(), folders[i]);
					// A folder with index info is shown if it has a title or loadAll is set; a
					// folder without index info is shown only when loadAll is set.
					if (info != null) {
						if (loadAll || info.getTitle() != null) {
							GWTFileInfo fileInfo = new GWTFileInfo();
							fileInfo.path = folders[i];
							fileInfo.title = info.getTitle();
							fileInfo.description = info.getDescription();
							fileInfo.icon = info.getIcon();
							fileInfo.isFolder = true;
							fileInfo.canAdmin = contains(foldersAdmin, folders[i]);
							folderList.add(fileInfo);
						}
					} else {
						if (loadAll) {
							GWTFileInfo fileInfo = new GWTFileInfo();
							fileInfo.path = folders[i];
							fileInfo.title = null;
							fileInfo.description = null;
							fileInfo.isFolder = true;
							fileInfo.canAdmin = contains(foldersAdmin, folders[i]);
							folderList.add(fileInfo);
						}
					}
				}
			}
			// Folders are added to the result before files, so each group is sorted on its own and
			// folders always come first.
			result.addAll(folderList);
			Set<GWTFileInfo> fileList = new TreeSet<GWTFileInfo>(comparator);
			// Files are listed at the caller's access level even when loadAll is set; the
			// admin-level list only sets canAdmin.
			String[] resources = getRepositoryService().listResources(folder, access);
			String[] resourcesAdmin = getRepositoryService().listResources(folder, "admin");
			for (int i = 0; i < resources.length; i++) {
				// Unless loadAll is set, only files whose suffix isDisplayable accepts are loaded;
				// files marked visible="false" are then dropped too, unless loadAll is set.
				if (IndexHelper.isVisible(resources[i]) && (loadAll || isDisplayable(resources[i]))) {
					GWTFileInfo fileInfo = loadFile(getRepositoryService(), resources[i], preload);
					fileInfo.canAdmin = contains(resourcesAdmin, resources[i]);
					if (fileInfo.isVisible || loadAll) {
						fileList.add(fileInfo);
					}
				}
			}
			result.addAll(fileList);
			return result.toArray(new GWTFileInfo[0]);
		} catch (Throwable e) {
			showError(e);
			throw reduceError(e);
		}
	}

	@Override
	public GWTFileInfo[] listAllFolders(String access) throws GWTException {
		try {
			// Entries are ordered by path; the recursion starts from the empty root path "".
			PathComparator comparator = new PathComparator();
			Set<GWTFileInfo> result = new TreeSet<GWTFileInfo>(comparator);
			listAllFolders(access, "", result);
			return result.toArray(new GWTFileInfo[0]);
		} catch (Throwable e) {
			showError(e);
			throw reduceError(e);
		}
	}

	/**
	 * Walks the folder tree depth first and adds a path-only entry for each folder the access
	 * level grants. A folder rejected by IndexHelper.isVisible is skipped together with its whole
	 * subtree.
	 */
	private void listAllFolders(String access, String filename, Set<GWTFileInfo> result) throws SOAPException, ServletException {
		if (!IndexHelper.isVisible(filename)) {
			return;
		}
		// Access is granted either on the folder itself or on "folder/."; either check is enough
		// to include it.
		if (getRepositoryService().checkAccess(access, filename) ||
			getRepositoryService().checkAccess(access, filename + "/.")) {
			GWTFileInfo info = new GWTFileInfo();
			info.path = filename;
			result.add(info);
		}
		// Recursion goes into every subfolder listed for this access level, even when the current
		// folder itself was not added.
		String[] subFolders = getRepositoryService().listFolders(filename, access);
		for (String subFolder: subFolders) {
			listAllFolders(access, subFolder, result);
		}
	}
	
	@Override
	public void storeAccessInfo(String filename, AccessinfoType info) throws GWTException {
		try {
			// The filename is used as given, so the caller passes the full ".access" resource
			// name; storeResource already reports and reduces repository errors, so only
			// marshalling errors are caught here.
			storeResource(filename, XMLHelper.marshalToString(info));
		} catch (JiBXException e) {
			showError(e);
			throw reduceError(e);
		}
	}

	@Override
	public void storeFolderInfo(String filename, InfoType info) throws GWTException {
		try {
			storeResource(filename, XMLHelper.marshalToString(info));
		} catch (JiBXException e) {
			showError(e);
			throw reduceError(e);
		}
	}

	@Override
	public void storeMultipleQuery(String filename, MultiplequeryType query) throws GWTException {
		try {
			storeResource(filename, XMLHelper.marshalToString(query));
		} catch (JiBXException e) {
			showError(e);
			throw reduceError(e);
		}
	}

	@Override
	public void storeResource(String filename, String content) throws GWTException {
		try {
			// A null content deletes the resource instead of storing it, so storing null is how
			// the client removes a file.
			if (content != null) {
				getRepositoryService().storeResource(filename, content.getBytes());
			} else {
				getRepositoryService().deleteResource(filename);
			}
		} catch (Throwable e) {
			showError(e);
			throw reduceError(e);
		}
	}
	
	/**
	 * Recursive keyword search at "execute" level that descends only into visible folders with
	 * index info. It keeps visible, displayable files whose lower-cased title or description
	 * matches the wildcard keyword, which the caller has already lower-cased.
	 */
	private void search(Set<GWTFileInfo> result, String folder, String keyword) throws Exception {
		String[] folders = getRepositoryService().listFolders(folder, "execute");
		for (int i = 0; i < folders.length; i++) {
			if (!IndexHelper.isVisible(folders[i])) {
				continue;
			}
			InfoType info = IndexHelper.loadIndexInfo(getRepositoryService(), folders[i]);
			if (info != null) {
				search(result, folders[i], keyword);
			}
		}
		String[] resources = getRepositoryService().listResources(folder, "execute");
		for (int i = 0; i < resources.length; i++) {
			if (!IndexHelper.isVisible(resources[i])) {
				continue;
			}
			if (!isDisplayable(resources[i])) {
				continue;
			}
			// Files are loaded with preload true so a description is available to match against.
			GWTFileInfo fileInfo = loadFile(getRepositoryService(), resources[i], true);
			if (fileInfo.isVisible) {
				if (fileInfo.title != null && StringHelper.compareWithWildcards(keyword, fileInfo.title.toLowerCase())) {
					result.add(fileInfo);
				}
				// A file matching both title and description is added twice; the TreeSet in
				// findResources decides whether it appears once.
				if (fileInfo.description != null && StringHelper.compareWithWildcards(keyword, fileInfo.description.toLowerCase())) {
					result.add(fileInfo);
				}
			}
		}
	}

	/**
	 * Decides by file suffix alone, compared case-sensitively, so "report.pdf" is accepted and
	 * "report.PDF" is not.
	 */
	protected boolean isDisplayable(String filename) {
		if (filename.endsWith(EXTENSION_QUERY)) {
			return true;
		}
		if (filename.endsWith(EXTENSION_PIVOT)) {
			return true;
		}
		if (filename.endsWith(EXTENSION_RESULT)) {
			return true;
		}
		if (filename.endsWith(EXTENSION_LINK)) {
			return true;
		}
		if (filename.endsWith(EXTENSION_HTML)) {
			return true;
		}
		if (filename.endsWith(EXTENSION_HTM)) {
			return true;
		}
		if (filename.endsWith(EXTENSION_PDF)) {
			return true;
		}
		if (filename.endsWith(EXTENSION_XLS)) {
			return true;
		}
		if (filename.endsWith(EXTENSION_XLSX)) {
			return true;
		}
		if (filename.endsWith(EXTENSION_DOC)) {
			return true;
		}
		if (filename.endsWith(EXTENSION_DOCX)) {
			return true;
		}
		if (filename.endsWith(EXTENSION_PPT)) {
			return true;
		}
		if (filename.endsWith(EXTENSION_PPTX)) {
			return true;
		}
		if (filename.endsWith(EXTENSION_QUERY)) {
			return true;
		}
		return false;
	}

	/**
	 * Linear search with equals; a null search string or null array entries never match.
	 */
	private boolean contains(String[] strings, String string) {
		if (string != null) {
			for (int i = 0; i < strings.length; i++) {
				if (strings[i] != null && strings[i].equals(string)) {
					return true;
				}
			}
		} else {
			return false;
		}
		return false;
	}

	/**
	 * Builds a file entry that starts visible and with only its path set. Title, author, date,
	 * icon and description are read from the resource's XML via IndexHelper. Any failure,
	 * including a missing resource whose null bytes make new String throw, is swallowed, so the
	 * entry keeps just its path.
	 */
	private static GWTFileInfo loadFile(de.dorlevex.ws.interfaces.RepositoryService repositoryService,
			String filename, boolean preload) {
		GWTFileInfo fileInfo = new GWTFileInfo();
		fileInfo.path = filename;
		fileInfo.isFolder = false;
		fileInfo.isVisible = true;
		try {
			String xml = new String(repositoryService.loadResource(filename));
			IndexHelper indexHelper = new IndexHelper(xml, preload);
			fileInfo.title = indexHelper.getAttribute("name");
			fileInfo.author = indexHelper.getAttribute("author");
			fileInfo.date = indexHelper.getAttribute("date");
			fileInfo.icon = indexHelper.getAttribute("icon");
			fileInfo.description = indexHelper.getDescription();
			// Only the attribute value "false", in any letter case, hides the file; a missing
			// attribute leaves it visible.
			if ("false".equalsIgnoreCase(indexHelper.getAttribute("visible"))) {
				fileInfo.isVisible = false;
			}
		} catch (Throwable e) {
			// ignore
		}
		return fileInfo;
	}
	
	@Override
	public BookmarkType[] loadBookmarks() throws GWTException {
		try {
			// The user name comes from the current thread's session, so this works only inside a
			// request.
			String user = EnvironmentHelper.getUserName(getThreadLocalSession());
			return loadBookmarks(getRepositoryService(), user);
		} catch (Throwable e) {
			showError(e);
			throw reduceError(e);
		}
	}

	/**
	 * Loads the user's bookmark file and falls back to ".bookmarks/.default.userbookmarks"; if
	 * neither exists, an empty array is returned. Errors are reduced but not passed to showError.
	 */
	public static BookmarkType[] loadBookmarks(de.dorlevex.ws.interfaces.RepositoryService repositoryService, String user) throws GWTException {
		try {
			String filename = FOLDER_BOOKMARKS + "/" + user + EXTENSION_USERBOOKMARKS;
			byte[] data = repositoryService.loadResource(filename);
			if (data == null) {
				filename = FOLDER_BOOKMARKS + "/.default" + EXTENSION_USERBOOKMARKS;
				data = repositoryService.loadResource(filename);
				if (data == null) {
					return new BookmarkType[0];
				}
			}
			String xml = new String(data);
			return BookmarkHelper.fromXML(xml);
		} catch (Throwable e) {
			throw reduceError(e);
		}
	}

	@Override
	public void saveBookmarks(BookmarkType[] bookmarks) throws GWTException {
		try {
			// The bookmarks folder is created on first save, so the store below does not fail
			// because of a missing parent.
			if (!getRepositoryService().resourceExists(FOLDER_BOOKMARKS)) {
				getRepositoryService().createFolder(FOLDER_BOOKMARKS);
			}
			String xml = BookmarkHelper.toXML(bookmarks);
			String user = EnvironmentHelper.getUserName(getThreadLocalSession());
			// Saves always go to the user's own file; the shared default file is never written
			// here.
			String filename = FOLDER_BOOKMARKS + "/" + user + EXTENSION_USERBOOKMARKS;
			getRepositoryService().storeResource(filename, xml.getBytes());
		} catch (Throwable e) {
			showError(e);
			throw reduceError(e);
		}
	}

	@Override
	public void prepareUpload(String fileField, String path) throws GWTException {
		try {
			if (path == null) {
				throw new GWTException("No path selected");
			}
			// Any failure of the admin check, including the GWTException thrown inside, is
			// converted by reduceError and then reported again by the outer catch.
			try {
				if (!getRepositoryService().checkAccess("admin", path)) {
					throw new GWTException("Access denied");
				}
			} catch (Throwable e) {
				throw reduceError(e);
			}
			File tmpFile = new File(fileField);
			// The upload is taken only from the temporary folder, where uploads are put.
			if (!tmpFile.getCanonicalPath().startsWith(new File(System.getProperty("java.io.tmpdir")).getCanonicalPath() + File.separator)) {
				throw new GWTException("Access denied");
			}
			if (!tmpFile.exists()) {
				throw new GWTException("File does not exist");
			}
			byte[] data;
			try (FileInputStream in = new FileInputStream(tmpFile)) {
				data = IOUtils.toByteArray(in);
			}
			getRepositoryService().storeResource(path, data);
			// The temporary upload is deleted only after a successful store, and the result of
			// delete is ignored.
			tmpFile.delete();
		} catch (Throwable e) {
			showError(e);
			throw reduceError(e);
		}
	}

	public QueryInfo loadQuery(String path) throws GWTException {
		try {
			QueryInfo result = new QueryInfo();
			// A ".link" file is resolved first: its query path replaces path, and its parameters
			// become the result query string.
			if (path.endsWith(EXTENSION_LINK)) {
				byte[] data = getRepositoryService().loadResource(path);
				if (data == null) {
					// A missing link file returns an empty QueryInfo before any access check runs.
					return result;
				}
				LinkType link = XMLHelper.unmarshal(data, LinkType.class);
				path = link.getQuery();
				if (!link.getParameters().isEmpty()) {
					StringBuffer queryString = new StringBuffer();
					for (ParameterType param: link.getParameters()) {
						// Each value of a parameter gives its own name=value pair, joined by '&'
						// and appended as they are, e.g. p with values a and b plus q with c gives
						// "p=a&p=b&q=c".
						for (ValueType valueEntry: param.getValues()) {
							if (queryString.length() > 0) {
								queryString.append('&');
							}
							queryString.append(param.getName());
							queryString.append('=');
							queryString.append(valueEntry.getValue());
						}
					}
					result.resultQueryString = queryString.toString();
				}
			}
			// Execute access is checked on the resolved query path, not on the link file itself.
			if (!getRepositoryService().checkAccess("execute", path)) {
				throw new GWTException("Access denied");
			}
			byte[] data = getRepositoryService().loadResource(path);
			if (data == null) {
				return result;
			}
			// Only ".query" and ".pivot" resources are parsed, upgraded with QueryConverter and
			// given enableEdit from admin access; any other type returns just the path.
			if (path.endsWith(EXTENSION_QUERY) || path.endsWith(EXTENSION_PIVOT)) {
				result.resultQuery = XMLHelper.unmarshal(data, MultiplequeryType.class);
				QueryConverter.convert(result.resultQuery);
				result.enableEdit = getRepositoryService().checkAccess("admin", path);
			}
			result.path = path;
			return result;
		} catch (Throwable e) {
			showError(e);
			throw reduceError(e);
		}
	}

	@Override
	public void saveQuery(MultiplequeryType multipleQuery, String path) throws GWTException {
		try {
			String xml = XMLHelper.marshalToString(multipleQuery);
			// Overwrites the resource at path with the marshalled query, encoded with the platform
			// default charset.
			getRepositoryService().storeResource(path, xml.getBytes());
		} catch (Throwable e) {
			showError(e);
			throw reduceError(e);
		}
	}
}
