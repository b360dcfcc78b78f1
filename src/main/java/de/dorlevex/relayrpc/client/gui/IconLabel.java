package de.dorlevex.relayrpc.client.gui;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.Label;

/**
 * A label with an icon in front of its text, as shown by the tree items. A null icon gives a
 * plain text label. Being a Label, it fires the mouse and touch events drag sources need.
 */
public class IconLabel extends Label {

	public IconLabel(final ImageResource icon, final String label) {
		super();
		setStyleName("iolap-IconLabel");
		getElement().getStyle().setWhiteSpace(Style.WhiteSpace.NOWRAP);
		if (icon != null) {
			final Element image = AbstractImagePrototype.create(icon).createElement();
			image.getStyle().setVerticalAlign(Style.VerticalAlign.MIDDLE);
			image.getStyle().setMarginRight(4, Style.Unit.PX);
			getElement().appendChild(image);
		}
		final Element text = Document.get().createSpanElement();
		text.setInnerText(label == null ? "" : label);
		getElement().appendChild(text);
	}
}
