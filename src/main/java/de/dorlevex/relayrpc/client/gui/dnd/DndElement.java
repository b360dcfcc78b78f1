package de.dorlevex.relayrpc.client.gui.dnd;

import com.google.gwt.user.client.Element;

/**
 * Abstract DnD element. This interface may be used for orthogonal tasks (for
 * example like DndBorderHelper but also for DnD sources and targets. It is the
 * minimum required methods for DnD elements.
 * 
 */
public interface DndElement {

	/**
	 * @return the DOM element associated with this class
	 */
	Element getElement();
}
