/*
 * Dock layout panel that forces a layout on each attach after the first, checking the attached
 * flag before the base attach sets it.
 */
package de.dorlevex.relayrpc.client.gui;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.DockLayoutPanel;

public class DockLayoutPanelExt extends DockLayoutPanel {

	public DockLayoutPanelExt(Style.Unit unit) {
		super(unit);
	}

	@Override
	protected void onAttach() {
		boolean layout = isOrWasAttached();
		super.onAttach();
		if (layout) {
			forceLayout();
		}
	}
}
