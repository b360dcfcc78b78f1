/*
 * Client-side asynchronous counterpart of QueryService, reached through the shared instance proxy.
 * GWT pairs each method here with the QueryService method of the same name and parameter types,
 * appends the AsyncCallback, and makes the call return at once. The server's return value or
 * GWTException later reaches the callback's onSuccess or onFailure. Parameter names here are never
 * sent, so each value arrives under the QueryService parameter at the same position.
 */
package de.dorlevex.web.client.portal.service.query;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;

import de.dorlevex.ws.data.ExpressionInfo;
import de.dorlevex.ws.data.KeyInfo;
import de.dorlevex.xml.data.query.MultiplequeryType;
import de.dorlevex.xml.data.result.BlockType;
import de.dorlevex.xml.data.result.MultipleresultType;
import de.dorlevex.xml.data.result.RtextType;

public interface QueryServiceAsync {
	/**
	 * Created once by GWT.create from the QueryService interface and shared by every caller, since
	 * an interface field is implicitly static and final.
	 */
	QueryServiceAsync instance = (QueryServiceAsync) GWT.create(QueryService.class);
	void calcQueryOutline(String sessionId, String queryId, MultiplequeryType query, String locale, boolean continueOnError, AsyncCallback<MultipleresultType> async);
	void calcTableXML(int dpi, String sessionId, String queryId, BlockType block, final String locale, String sortBy, boolean sortOrder, String style, AsyncCallback<HtmlTableInfo> async);
	void calcChartXML(String sessionId, String queryId, BlockType block, String type, final String style, AsyncCallback<ChartInfo> async);
	void calcGeoChartXML(String sessionId, String queryId, BlockType block, String style, String country,int width,int height, AsyncCallback<GeoChartInfo> async);
	void getExpressionInfo(String sessionId, String resultId, int viewId, String cellIds, AsyncCallback<ExpressionInfo> async);
	void setValue(String sessionId, String cellId, String value, AsyncCallback<String> async);
	void export(MultiplequeryType query, String sessionId, String queryId, String encoding, String filename, AsyncCallback<String> async);
	/**
	 * Callbacks typed Void receive null on success, so only onFailure signals an error.
	 */
	void deleteExportFile(String filename, AsyncCallback<Void> async);
	void sendMail(MultiplequeryType query, String sessionId, String queryId, String from, String to,String cc, String[] bcc, String attachment, AsyncCallback<Void> async);
	void calcPreview(final String sessionId, final String queryId, MultiplequeryType multipleQuery, final String type, final String template, AsyncCallback<String> async);
	void saveSnapshot(final String userName, final MultiplequeryType multipleQuery, final String sessionId, final String queryId, final String snapshotId, AsyncCallback<Void> async);
	/**
	 * The callback receives a two-level KeyInfo array, the same shape QueryService.calcKeys
	 * returns.
	 */
	void calcKeys(final String sessionId, final String type, final String[] dim, final String[] hryId, final AsyncCallback<KeyInfo[][]> async);
	void calcValues(final String sessionId, final String[] keys, final AsyncCallback<String[][]> async);
	/**
	 * Takes the fully qualified query-package BlockType and hands back the result-package
	 * BlockType. That returned type is what calcTableXML, calcChartXML and calcGeoChartXML take.
	 */
	void calcBlockOutline(String sessionId, String queryId, String resultId, de.dorlevex.xml.data.query.BlockType block, String locale, boolean continueOnError, boolean cachedOnly, final boolean ordered, AsyncCallback<BlockType> async);
	/**
	 * Names the block with strings rather than passing a BlockType, yet returns the same
	 * result-package BlockType.
	 */
	void calcBlockOutlineXML(String sessionId, String queryId, String resultId, String curPart, final String locale, final boolean continueOnError, final boolean cachedOnly, final boolean ordered, AsyncCallback<BlockType> async);
	void calcCommentXML(BlockType block, String useSessionLocale, String style, AsyncCallback<RtextType> async);
	void calcSuggestions(String gwtQueryId, String search, String dimension, String level, String hierarchy, String locale, int count, boolean system, AsyncCallback<String[][]> async);
	void calcReportTitle(String queryId, String resultId, String blockId, String title, String language, String style, AsyncCallback<ReportTitleInfo> async);
	void buildBookmarkString(String sessionId, String queryId, AsyncCallback<String> async);
}
