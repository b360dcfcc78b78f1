/*
 * Builds the result for a group of selectors. Each selector is processed by its own
 * SelectProcessor with the same filter, and null results are dropped. The group's display
 * properties are then evaluated against that filter, and its title is measured for layout.
 */
package de.dorlevex.web.server.processor;

import de.dorlevex.util.graphics.TextSizeDetector;
import de.dorlevex.ws.interfaces.QueryService;
import de.dorlevex.ws.interfaces.RepositoryService;
import de.dorlevex.xml.data.query.SelectType;
import de.dorlevex.xml.data.query.SelectgroupType;
import de.dorlevex.xml.data.result.RselectType;
import de.dorlevex.xml.data.result.RselectgroupType;

import java.util.HashMap;
import java.util.Map;

class SelectGroupProcessor extends BasicProcessor {
	private SelectgroupType group;
	/**
	 * Passed unchanged to each SelectProcessor.
	 */
	private String suffix;

	public SelectGroupProcessor(QueryService queryService,
			RepositoryService repositoryService, String processId, String model,
			String folder, SelectgroupType group, String suffix) throws IOlapException {
		super(queryService, repositoryService, processId, model, folder);
		this.group = group;
		this.suffix = suffix;
	}
	
	public RselectgroupType process(Filter filter) throws IOlapException {
		try {
			push(debug("Processing selector group"));
			// checkInterrupt is called once up front and again before each selector, so an
			// interruption is noticed between selectors.
			checkInterrupt();
	
			RselectgroupType result = new RselectgroupType();
			result.popup = group.isPopup();
			
			for (SelectType select : group.getSelects()) {
				checkInterrupt();
				SelectProcessor subProcessor = new SelectProcessor(queryService, repositoryService, getProcessID(), 
						model, folder, select, suffix);
				RselectType rSelect = subProcessor.process(filter);
				if (rSelect != null) {
					result.selects.add(rSelect);
				}
			}
			Map<String, String> expressions = new HashMap<String, String>();
			expressions.put("title", group.getTitle());
			expressions.put("width", group.getWidth());
			expressions.put("height", group.getHeight());
			expressions.put("border", group.getBorder());
			expressions.put("background", group.getBackground());
			expressions.put("visible", group.getVisible());
			expressions.put("popupButtonWidth", group.getPopupButtonWidth());
			expressions.put("showPopupIcon", group.getShowPopupIcon());
			
			Map<String, String> results = eval(expressions, filter);
			
			result.title = results.get("title");
			result.width = results.get("width");
			result.height = results.get("height");
			result.border = results.get("border");
			result.background = results.get("background");
			result.popupButtonWidth = results.get("popupButtonWidth");
			result.showPopupIcon = results.get("showPopupIcon");
			// The group counts as visible when its visible expression gives no value.
			result.visible = this.getBoolean(results, "visible", true);
			
			// The title is measured at Arial 11 here. A null title is measured as the placeholder
			// <Unknown>, so width and height are still filled.
			String fontName = "Arial";
			int fontSize = 11;
			
			TextSizeDetector tsd = new TextSizeDetector(result.title == null ? "<Unknown>" : result.title, fontName, fontSize, true, false, 0);
			result.titleWidth = tsd.getWidth();
			result.titleHeight = tsd.getHeight();
	
			return result;
		} finally {
			pop();
		}
	}
}
