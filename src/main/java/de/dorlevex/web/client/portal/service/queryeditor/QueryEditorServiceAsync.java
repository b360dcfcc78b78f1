/*
 * Declares the asynchronous client-side twin of QueryEditorService, for which GWT generates a
 * proxy. Each method mirrors the synchronous method of the same name, with the return type moved
 * into a trailing AsyncCallback parameter. The call returns at once, and the result or a
 * GWTException arrives later in onSuccess or onFailure. GWT matches methods by name and parameter
 * types, not by declaration order, so the differing order here does not matter.
 */
package de.dorlevex.web.client.portal.service.queryeditor;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;

import de.dorlevex.web.client.portal.service.query.GWTExpression;
import de.dorlevex.ws.data.LicenseInfo;
import de.dorlevex.ws.data.ModelInfo;
import de.dorlevex.ws.data.ProcessInfo;
import de.dorlevex.ws.data.SessionInfo;
import de.dorlevex.xml.data.query.MultipleQueryContent;
import de.dorlevex.xml.data.query.MultiplequeryType;

public interface QueryEditorServiceAsync {

	/**
	 * Created once by deferred binding when the interface is initialized, so all callers share one
	 * generated proxy instead of calling GWT.create themselves.
	 */
	public static final QueryEditorServiceAsync instance = (QueryEditorServiceAsync) GWT.create(QueryEditorService.class);

	/**
	 * Several calls started in a row are separate requests whose callbacks may complete in any
	 * order; work that needs one result must be started from the previous callback.
	 */
	void translateProperties(String[] modelProperties, AsyncCallback<String[]> callback);

	/**
	 * For void server methods the callback type is Void, and onSuccess receives null.
	 */
	void saveExpression(String model, GWTExpression expression, AsyncCallback<Void> callback);

	void loadExpressions(String model, AsyncCallback<GWTExpression[]> callback);

	void deleteExpressions(String model, String[] names, AsyncCallback<Void> callback);

	void listModels(AsyncCallback<ModelInfo[]> callback);

	void copyObject(MultipleQueryContent copyObject, AsyncCallback<MultipleQueryContent> callback);

	void copyMultipleQuery(MultiplequeryType multipleQuery, AsyncCallback<MultiplequeryType> callback);

	void getModelInfo(String model, AsyncCallback<ModelInfo> callback);

	void getModelNames(AsyncCallback<String[]> callback);

	void multiplequeryToXml(MultiplequeryType multipleQuery, AsyncCallback<String> callback);

	void xmlToMultiplequery(String multipleQuery, AsyncCallback<MultiplequeryType> callback);

	void startModels(String[] names, AsyncCallback<Void> callback);

	void stopModels(String[] names, AsyncCallback<Void> callback);

	void rebuildModels(String[] names, AsyncCallback<Void> callback);

	void listProcesses(AsyncCallback<ProcessInfo[]> callback);

	void killProcesses(String[] ids, AsyncCallback<Void> callback);

	void listSessions(AsyncCallback<SessionInfo[]> callback);

	void killSessions(String[] ids, AsyncCallback<Void> callback);

	void listLicenses(AsyncCallback<LicenseInfo[]> callback);

	void removeLicenses(String[] names, AsyncCallback<Void> callback);

	void getChallengeCode(String srcHost, AsyncCallback<String> callback);

	void addLicense(String host, String lic, AsyncCallback<Void> callback);

	void assignUsersToLicense(String host, String[] users, AsyncCallback<Void> callback);

	void deletePersistentData(String[] model, AsyncCallback<Void> callback);

	void rebuildDimensions(String model, String[] cubes, AsyncCallback<Void> callback);

	void rebuildStores(String model, String[] cubes, AsyncCallback<Void> callback);

	void clearStores(String model, String[] cubes, AsyncCallback<Void> callback);

	void clearCaches(String model, String[] cubes, AsyncCallback<Void> callback);

	void clearAllStores(String[] model, AsyncCallback<Void> callback);

	void clearAllCaches(String[] model, AsyncCallback<Void> callback);

	void getStoreBuildLog(String model, String name, AsyncCallback<String[]> callback);

	void validateCubes(String model, String[] cubes, AsyncCallback<Void> callback);

}
