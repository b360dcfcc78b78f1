/*
 * Declares the synchronous GWT RPC contract that the server implements for the query editor. It
 * covers models and query objects, named expressions stored per model, and administration of
 * processes, sessions, licenses, stores and caches. Browser code never calls these methods
 * directly; it goes through QueryEditorServiceAsync, whose methods must match these by name and
 * parameter types. Every argument and return value travels serialized over HTTP, and a
 * GWTException thrown on the server reaches the client's onFailure callback.
 */
package de.dorlevex.web.client.portal.service.queryeditor;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import de.dorlevex.web.client.portal.service.GWTException;
import de.dorlevex.web.client.portal.service.query.GWTExpression;
import de.dorlevex.ws.data.LicenseInfo;
import de.dorlevex.ws.data.ModelInfo;
import de.dorlevex.ws.data.ProcessInfo;
import de.dorlevex.ws.data.SessionInfo;
import de.dorlevex.xml.data.query.MultipleQueryContent;
import de.dorlevex.xml.data.query.MultiplequeryType;

/**
 * GWT resolves this path against the module base URL, so the server servlet must be mapped under
 * the same name or every call fails.
 */
@RemoteServiceRelativePath("QueryEditorService")
public interface QueryEditorService extends RemoteService {

	ModelInfo[] listModels() throws GWTException;

	String[] getModelNames() throws GWTException;

	MultipleQueryContent copyObject(MultipleQueryContent copyObject) throws GWTException;

	/**
	 * This method and xmlToMultiplequery are converse by type: one turns a MultiplequeryType into
	 * a String, and the other turns a String back into a MultiplequeryType.
	 */
	String multiplequeryToXml(MultiplequeryType multipleQuery) throws GWTException;

	MultiplequeryType xmlToMultiplequery(String multipleQuery) throws GWTException;

	String[] translateProperties(String[] properties) throws GWTException;

	GWTExpression[] loadExpressions(String model) throws GWTException;

	void saveExpression(String model, GWTExpression expression) throws GWTException;

	void deleteExpressions(String model, String[] names) throws GWTException;

	MultiplequeryType copyMultipleQuery(MultiplequeryType multipleQuery) throws GWTException;

	ModelInfo getModelInfo(String model) throws GWTException;

	void startModels(String[] names) throws GWTException;

	void stopModels(String[] names) throws GWTException;

	void rebuildModels(String[] names) throws GWTException;

	ProcessInfo[] listProcesses() throws GWTException;

	void killProcesses(String[] ids) throws GWTException;

	SessionInfo[] listSessions() throws GWTException;

	void killSessions(String[] ids) throws GWTException;

	LicenseInfo[] listLicenses() throws GWTException;

	void removeLicenses(String[] names) throws GWTException;

	String getChallengeCode(String srcHost) throws GWTException;

	void addLicense(String host, String lic) throws GWTException;

	void assignUsersToLicense(String host, String[] users) throws GWTException;

	void deletePersistentData(String[] model) throws GWTException;

	void rebuildDimensions(String model, String[] cubes) throws GWTException;

	void rebuildStores(String model, String[] cubes) throws GWTException;

	void clearStores(String model, String[] cubes) throws GWTException;

	void clearCaches(String model, String[] cubes) throws GWTException;

	void clearAllStores(String[] model) throws GWTException;

	void clearAllCaches(String[] model) throws GWTException;

	String[] getStoreBuildLog(String model, String name) throws GWTException;

	void validateCubes(String model, String[] cubes)  throws GWTException;

}
