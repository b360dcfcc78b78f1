/*
 * Declares the asynchronous client view of RepositoryService, backed by a proxy that GWT
 * generates. Each method returns immediately and hands the synchronous method's result, or its
 * GWTException, to the trailing AsyncCallback. Void methods use AsyncCallback<Void>. The shared
 * instance field is the usual entry point for callers.
 */
package de.dorlevex.web.client.portal.service.repository;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;

import de.dorlevex.xml.data.access.AccessinfoType;
import de.dorlevex.xml.data.bookmark.BookmarkType;
import de.dorlevex.xml.data.cron.CrontabType;
import de.dorlevex.xml.data.info.InfoType;
import de.dorlevex.xml.data.query.MultiplequeryType;

public interface RepositoryServiceAsync {

	/**
	 * Built once by deferred binding when the interface initializes, so every caller that uses it
	 * shares the same proxy and endpoint.
	 */
	public static final RepositoryServiceAsync instance = (RepositoryServiceAsync) GWT.create(RepositoryService.class);

	void loadResourceAsString(String path, AsyncCallback<String> callback);

	/**
	 * The synchronous method returns a primitive boolean, so the callback must be typed with the
	 * boxed Boolean.
	 */
	void checkAccess(String permmission, String path, AsyncCallback<Boolean> callback);

	void renameFolder(String path, String confirmedName, AsyncCallback<Void> callback);

	void renameResource(String path, String confirmedName, AsyncCallback<Void> callback);

	void copyFolder(String copySrcPath, String copyDestPath, AsyncCallback<Void> callback);

	void copyResource(String copySrcPath, String copyDestPath, AsyncCallback<Void> callback);

	void loadFolderInfo(String path, AsyncCallback<InfoType> callback);

	void loadAccessInfo(String path, AsyncCallback<AccessinfoType> callback);

	void loadCrontab(String path, AsyncCallback<CrontabType> callback);

	void saveCrontab(String path, CrontabType crontab, AsyncCallback<Void> callback);

	void createFolder(String path, AsyncCallback<Void> callback);

	void deleteFolder(String path, AsyncCallback<Void> callback);

	void deleteResource(String path, AsyncCallback<Void> callback);

	void findResources(String path, AsyncCallback<GWTFileInfo[]> callback);

	/**
	 * Parameter order must match the synchronous listResources exactly, because the two boolean
	 * flags are told apart only by position.
	 */
	void listResources(String regex, String filter, boolean updateTitles, boolean onlyFolders, AsyncCallback<GWTFileInfo[]> callback);

	void storeResource(String path, String text, AsyncCallback<Void> callback);

	void storeMultipleQuery(String path, MultiplequeryType multiplequery, AsyncCallback<Void> callback);

	void storeFolderInfo(String path, InfoType folderInfo, AsyncCallback<Void> callback);

	void storeAccessInfo(String path, AccessinfoType accessinfo, AsyncCallback<Void> callback);

	void loadBookmarks(AsyncCallback<BookmarkType[]> callback);

	void saveBookmarks(BookmarkType[] bookmarks, AsyncCallback<Void> callback);

	void prepareUpload(String uploadFolder, String uniqueRequestToken, AsyncCallback<Void> callback);

	void loadQuery(String path, AsyncCallback<QueryInfo> callback);
	
	void saveQuery(MultiplequeryType multiplequery, String path, AsyncCallback<Void> callback);

	/**
	 * The parameter is named absolutePath here and path in the synchronous method; GWT matches
	 * only method names and parameter types, so the different name has no effect.
	 */
	void listAllFolders(String absolutePath, AsyncCallback<GWTFileInfo[]> callback);

}
