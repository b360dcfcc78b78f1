/*
 * Declares the query calls that the GWT client makes at the "QueryService" path. They compute
 * query and block outlines, and render blocks as tables, charts, geo charts, comments and titles.
 * They also read and write cell values, look up keys and suggestions, and export, mail, preview or
 * snapshot a MultiplequeryType. Most calls take a session id string first. The rendering calls
 * take the result-package BlockType, which is the type the block outline calls return. Client code
 * goes through QueryServiceAsync, and each method declares GWTException.
 */
package de.dorlevex.web.client.portal.service.query;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import de.dorlevex.web.client.portal.service.GWTException;
import de.dorlevex.ws.data.ExpressionInfo;
import de.dorlevex.ws.data.KeyInfo;
import de.dorlevex.xml.data.query.MultiplequeryType;
import de.dorlevex.xml.data.result.BlockType;
import de.dorlevex.xml.data.result.MultipleresultType;
import de.dorlevex.xml.data.result.RtextType;

@RemoteServiceRelativePath("QueryService")
public interface QueryService extends RemoteService {
	MultipleresultType calcQueryOutline(String sessionId, String gwtQueryId, MultiplequeryType query, String locale, boolean continueOnError) throws GWTException;
	BlockType calcBlockOutlineXML(String sessionId, String gwtQueryId, String resultId, String blockId, String locale, boolean compact, boolean actives, boolean totals) throws GWTException;
	/**
	 * The block parameter is the query-package BlockType, written out in full because the imported
	 * BlockType is the result-package one that this method returns.
	 */
	BlockType calcBlockOutline(String sessionId, String queryId, String resultId, de.dorlevex.xml.data.query.BlockType block, String locale, boolean compact, boolean actives, boolean totals) throws GWTException;
	ReportTitleInfo calcReportTitle(String sessionId, String gwtQueryId, String resultId, String blockId, String language, String style) throws GWTException;
	HtmlTableInfo calcTableXML(int dpi, String sessionId, String gwtQueryId, BlockType block, String language, String sortBy, boolean sortOrder, String style) throws GWTException;
	ChartInfo calcChartXML(String sessionId, String gwtQueryId, BlockType block, String type, String style) throws GWTException;
	GeoChartInfo calcGeoChartXML(String sessionId, String gwtQueryId, BlockType block, String style, String country, int width, int height) throws GWTException;
	RtextType calcCommentXML(BlockType block, String language, String style) throws GWTException;
	ExpressionInfo getExpressionInfo(String sessionId, String resultId, int viewId, String cellIds) throws GWTException;
	/**
	 * The dimension is a single string, while level and hierarchy arrive as string arrays; the
	 * answer is a two-level KeyInfo array.
	 */
	KeyInfo[][] calcKeys(String sessionId, String dimension, String[] level, String[] hierarchy) throws GWTException;
	String[][] calcValues(String sessionId, String[] keys) throws GWTException;
	String setValue(String sessionId, String cellId, String value) throws GWTException;
	String export(MultiplequeryType query, String sessionId, String gwtQueryId, String filename, String encoding) throws GWTException;
	void deleteExportFile(String filename) throws GWTException;
	String calcPreview(String sessionId, String query, MultiplequeryType mq, String dataType, String template) throws GWTException;
	/**
	 * Only bcc is an array; to and cc are single strings.
	 */
	void sendMail(final MultiplequeryType query, String sessionId, String queryId, String from, String to,String cc, String[] bcc, String attachment) throws GWTException;
	void saveSnapshot(final String userName, final MultiplequeryType query, String sessionId, String queryId, String snapshotId) throws GWTException;
	String[][] calcSuggestions(String sessionId, String search, String dimension, String level, String hierarchy, String locale, int resultLength, boolean remainder) throws GWTException;
	String buildBookmarkString(String sessionId, String queryId) throws GWTException;
}
