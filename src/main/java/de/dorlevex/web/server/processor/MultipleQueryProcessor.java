/*
 * Produces the result document for a multi-block query outline. The request filter is laid over
 * the model's global filter and narrowed by the outline's filter expression. The top block then
 * runs once per key of its iteration, each time through a BlockProcessor with a filter carrying
 * that key. Afterwards the outline-level properties are evaluated, the title is measured, and the
 * run is logged with its duration whether it succeeds or fails.
 */
package de.dorlevex.web.server.processor;

import de.dorlevex.soap.client.SOAPException;
import de.dorlevex.util.URLHelper;
import de.dorlevex.util.graphics.TextSizeDetector;
import de.dorlevex.ws.data.KeyInfo;
import de.dorlevex.ws.interfaces.QueryService;
import de.dorlevex.ws.interfaces.RepositoryService;
import de.dorlevex.xml.data.query.BlockType;
import de.dorlevex.xml.data.query.MultiplequeryType;
import de.dorlevex.xml.data.result.MultipleresultType;
import de.dorlevex.xml.refactor.QueryConverter;

import java.util.HashMap;
import java.util.Map;

public class MultipleQueryProcessor extends BasicProcessor {
	private MultiplequeryType query;
	private String folder;
	private Filter filter;
	private boolean processData;
	private String user;
	private boolean manuallyTriggered;
	private String reportName;
	
	public MultipleQueryProcessor(
			QueryService queryService, RepositoryService repositoryService,
			String processId, String queryString, MultiplequeryType query, String path, 
			String reportName, boolean processData, String user, boolean manuallyTriggered) throws IOlapException, SOAPException {
		// The model reference from the query is made absolute relative to the folder path before
		// the base class stores it in model, which the filter setup below already reads.
		super(queryService, repositoryService, processId, URLHelper.makeAbsolute(query.getModel(), path), path);
		this.query = query;
		this.folder = path;
		this.filter = new Filter(queryService.rebuildBookmarkString(model, queryString));
		this.processData = processData;
		this.user = user;
		this.manuallyTriggered = manuallyTriggered;
		this.reportName = reportName;
		
		QueryConverter.convert(query);
	}
	
	public MultipleresultType process() throws IOlapException {
		long start = System.currentTimeMillis();
		try {
			push(debug("Processing query outline '" + query.getName() + "'"));
			debug("Filter = " + filter);
			
			MultipleresultType result = new MultipleresultType();
			result.model = model;
			result.author = query.getAuthor();
			result.name = query.getName();
			result.user = user;

			result.contenttype = "query";

			// Request values replace global ones per dimension, since addValues puts whole lists.
			// For example, global year=[2010] with request year=[2011] leaves year=[2011].
			Filter filter = new Filter(queryService.getGlobalFilter(this.model));
			filter.addValues(this.filter);
			
			extendFilterFromExpression(filter, query.getFilter());

			BlockType block = query.findTopBlock();
			if (block != null) {
				// The block's own filter is applied to a copy, so it does not reach the outline
				// filter used later.
				Filter trFilter = filter.getCopy();
				extendFilterFromExpression(trFilter, block.getFilter());
				
				for (KeyInfo key : evalIteration(block.getModel(), trFilter, block.getIteration())) {
					checkInterrupt();

					if (key == null) continue;
					
					Filter iterationFilter = trFilter.getCopy();
					// DUMMY_ITERATOR stands for a run without a key, so the block filter is used
					// unchanged.
					if (key != DUMMY_ITERATOR) {
						iterationFilter = new Filter(iterationFilter, key);
					}
					// A block is shown when its visible expression yields no value, since the
					// default is true.
					boolean visible = evalBoolean(block.getVisible(), "visible", iterationFilter, true);
					if (visible) {
						BlockProcessor subProcessor = new BlockProcessor(queryService, repositoryService, getProcessID(), 
															model, folder, reportName, block, /* iterating */ true, 
															processData, /* offline */ false, manuallyTriggered);
	
						de.dorlevex.xml.data.result.BlockType resultBlock = subProcessor.process(iterationFilter);
	
						if (resultBlock != null) {
							result.getContent().add(resultBlock);
							// The outline filter is replaced by the query string of the latest
							// returned block. The outline expressions below are therefore
							// evaluated against that block's state rather than the merged filter.
							filter = new Filter(resultBlock.queryString);
						}
					}
				}
			}

			Map<String, String> expressions = new HashMap<String, String>();
			expressions.put("title", query.getTitle());
			expressions.put("title-font", query.getTitleFont());
			expressions.put("title-fontsize", query.getTitleFontsize());
			expressions.put("show-title", query.getShowTitle());
			expressions.put("export-layout", query.getExportLayout());
			expressions.put("export-template", query.getExportTemplate());
			expressions.put("align-blocks", query.getAlignBlocks());
			
			expressions.put("fit-to-screen", query.getFitToScreen());
			expressions.put("adjust-blocksizes", query.getAdjustBlocksizes());
			expressions.put("enable-pdf-export", query.getEnablePDFExport());
			expressions.put("enable-doc-export", query.getEnableDOCExport());
			expressions.put("enable-xls-export", query.getEnableXLSExport());
			expressions.put("enable-csv-export", query.getEnableCSVExport());
			expressions.put("enable-xml-export", query.getEnableXMLExport());
			expressions.put("external-transformator", query.getExternalTransformator());
			expressions.put("external-transformator-name", query.getExternalTransformatorName());
			expressions.put("refresh-time", query.getRefreshTime());
			expressions.put("export-selectors", query.getExportSelectors());
			
			Map<String, String> results = eval(expressions, filter);
			
			result.title = results.get("title");
			result.titleFont = results.get("title-font");
			result.titleFontsize = results.get("title-fontsize");
			result.showTitle = this.getBoolean(results, "show-title", false);

			// Title measurement falls back to Arial at 16 when no font or size is given. A size
			// that is not an integer makes parseInt throw, and the catch below turns that into an
			// IOlapError.
			String font = "Arial";
			if (result.titleFont != null) {
				font = result.titleFont;
			}
			int fontSize = 16;
			if (result.titleFontsize != null) {
				fontSize = Integer.parseInt(result.titleFontsize);
			}
			TextSizeDetector tsd = new TextSizeDetector(result.title, font, fontSize, true, false, 0); 
			result.titleHeight = tsd.getHeight() + 1;
			result.titleWidth = tsd.getWidth();

			result.alignBlocks = this.getBoolean(results, "align-blocks", false);

			result.fitToScreen = this.getBoolean(results, "fit-to-screen", false);
			result.adjustBlockSizes = this.getBoolean(results, "adjust-blocksizes", false);
			result.enablePDFExport = this.getBoolean(results, "enable-pdf-export", true);
			result.enableDOCExport = this.getBoolean(results, "enable-doc-export", true);
			result.enableCSVExport = this.getBoolean(results, "enable-csv-export", true);
			result.enableXLSExport = this.getBoolean(results, "enable-xls-export", true);
			result.enableXMLExport = this.getBoolean(results, "enable-xml-export", true);
			result.externalTransformator = results.get("external-transformator");
			result.externalTransformatorName = results.get("external-transformator-name");
			result.exportSelectors = this.getBoolean(results, "export-selectors", true);

			result.exportLayout = this.getBoolean(results, "export-layout", false);
			result.exportTemplate = results.get("export-template");
			
			result.refreshTime = results.get("refresh-time");
			
			long duration = System.currentTimeMillis() - start;
			debug("Query outline processed (" + (duration/1000.0) + "s)");
			// A failure to log is swallowed so it cannot replace a finished result.
			try {
				queryService.logEvent(10500, model, reportName, null, duration, null);
			} catch (SOAPException e) {
			}
			return result;
		} catch (Exception e) {
			try {
				long duration = System.currentTimeMillis() - start;
				queryService.logEvent(10500, model, reportName, null, duration, e.getMessage());
			} catch (SOAPException ee) {
			}
			// IOlapException subtypes pass through unchanged; anything else, such as a runtime
			// exception, is wrapped in an IOlapError.
			if (e instanceof IOlapException) {
				throw (IOlapException)e;
			}
			throw new IOlapError(e);
		} finally {
			// pop matches the push at the start on every exit path.
			pop();
		}
	}
}
