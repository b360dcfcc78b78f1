/*
 * Builds the result for a selector bar: it copies the layout settings, evaluates the auto-execute
 * expression, then processes each content element in order. Groups are handed to
 * SelectGroupProcessor and single selects to SelectProcessor, and elements of other types are
 * ignored. Every child receives the same Filter instance, so defaults and removed keys written by
 * an earlier select are seen by later ones; content order therefore matters.
 */
package de.dorlevex.web.server.processor;

import de.dorlevex.ws.interfaces.QueryService;
import de.dorlevex.ws.interfaces.RepositoryService;
import de.dorlevex.xml.data.query.SelectType;
import de.dorlevex.xml.data.query.SelectgroupType;
import de.dorlevex.xml.data.query.SelectorType;
import de.dorlevex.xml.data.result.RselectType;
import de.dorlevex.xml.data.result.RselectgroupType;
import de.dorlevex.xml.data.result.RselectsType;

class SelectorProcessor extends BasicProcessor {
	private SelectorType selector;
	private String suffix;
	public SelectorProcessor(QueryService queryService,
			RepositoryService repositoryService, String processId, String model,
			String folder, SelectorType selector, String suffix) throws IOlapException {
		super(queryService, repositoryService, processId, model, folder);
		this.selector = selector;
		this.suffix = suffix;
	}

	public RselectsType process(Filter filter) throws IOlapException {
		try {
			// The push is paired with pop in finally, so the debug nesting is restored even when a
			// child throws.
			push(debug( "Processing selector bar"));
			checkInterrupt();
			RselectsType result = new RselectsType();
			result.orientation = selector.getOrientation();
			result.horizontalAlignment = selector.getHorizontalAlignment();
			result.verticalAlignment = selector.getVerticalAlignment();
			result.autoExecuteBody = eval(selector.getAutoExecuteBody(), "autoExcuteBody", filter);
			for(Object o : selector.getContent()) {
				// Interruption is checked before each element, so processing can stop between
				// selects.
				checkInterrupt();
				if(o instanceof SelectgroupType) {
					SelectgroupType group = (SelectgroupType)o;
					// Children run under this processor's id and share its suffix; a null child
					// result is not added.
					SelectGroupProcessor subProcessor = new SelectGroupProcessor(queryService,
							repositoryService, getProcessID(), model, folder, group, suffix);
					RselectgroupType rgroup = subProcessor.process(filter);
					if(rgroup != null) {
						result.content.add(rgroup);
					}
				} else if(o instanceof SelectType) {
					SelectType select = (SelectType)o;
					SelectProcessor subProcessor = new SelectProcessor(queryService,
							repositoryService, getProcessID(), model, folder, select, suffix);
					RselectType rselect = subProcessor.process(filter);
					if(rselect != null) {
						result.content.add(rselect);
					}
				}
			}
			return result;
		} finally {
			pop();
		}
	}
	
	
}
