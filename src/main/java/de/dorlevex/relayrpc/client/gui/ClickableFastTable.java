package de.dorlevex.relayrpc.client.gui;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;

/**
 * A FastTable that reports clicks anywhere on the table; the handler finds the cell or row itself.
 */
public class ClickableFastTable extends FastTable implements HasClickHandlers {

	public ClickableFastTable(boolean createColGroup) {
		super(createColGroup);
	}

	@Override
	public HandlerRegistration addClickHandler(ClickHandler handler) {
		return addDomHandler(handler, ClickEvent.getType());
	}
}
