/*
 * Declares the synchronous GWT RPC contract for the path-addressed repository. It reads and writes
 * resources and folders, copies, renames and deletes them, and loads and stores folder info,
 * access info, crontabs, queries and bookmarks. It also lists or finds entries and returns them as
 * GWTFileInfo. Most methods take a repository path string, and server failures reach the client as
 * GWTException. Client code reaches it only through RepositoryServiceAsync, which must match each
 * method by name and parameter types.
 */
package de.dorlevex.web.client.portal.service.repository;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import de.dorlevex.web.client.portal.service.GWTException;
import de.dorlevex.xml.data.access.AccessinfoType;
import de.dorlevex.xml.data.bookmark.BookmarkType;
import de.dorlevex.xml.data.cron.CrontabType;
import de.dorlevex.xml.data.info.InfoType;
import de.dorlevex.xml.data.query.MultiplequeryType;

/**
 * Resolved against the module base URL; the servlet mapping on the server must use the same name.
 */
@RemoteServiceRelativePath("RepositoryService")
public interface RepositoryService extends RemoteService {

	String loadResourceAsString(String path) throws GWTException;

	boolean checkAccess(String permmission, String path) throws GWTException;

	void createFolder(String path) throws GWTException;

	void renameFolder(String path, String confirmedName) throws GWTException;

	void renameResource(String path, String confirmedName) throws GWTException;

	void copyFolder(String copySrcPath, String copyDestPath) throws GWTException;

	void copyResource(String copySrcPath, String copyDestPath) throws GWTException;

	void deleteFolder(String path) throws GWTException;

	void deleteResource(String path) throws GWTException;

	InfoType loadFolderInfo(String path) throws GWTException;

	AccessinfoType loadAccessInfo(String path) throws GWTException;

	QueryInfo loadQuery(String path) throws GWTException;

	CrontabType loadCrontab(String path) throws GWTException;

	void saveCrontab(String path, CrontabType crontab) throws GWTException;

	void storeResource(String path, String text) throws GWTException;

	void storeMultipleQuery(String path, MultiplequeryType multiplequery) throws GWTException;

	void storeFolderInfo(String path, InfoType folderInfo) throws GWTException;

	void storeAccessInfo(String path, AccessinfoType accessinfo) throws GWTException;

	GWTFileInfo[] listResources(String regex, String filter, boolean updateTitles, boolean onlyFolders) throws GWTException;

	GWTFileInfo[] findResources(String path) throws GWTException;

	BookmarkType[] loadBookmarks() throws GWTException;

	void saveBookmarks(BookmarkType[] bookmarks) throws GWTException;

	void prepareUpload(String uploadFolder, String uniqueRequestToken) throws GWTException;

	/**
	 * Takes the query first and the path second, the reverse of storeMultipleQuery, so arguments
	 * must not be copied across between the two by pattern.
	 */
	void saveQuery(MultiplequeryType multiplequery, String path) throws GWTException;

	GWTFileInfo[] listAllFolders(String path) throws GWTException;
	
}
