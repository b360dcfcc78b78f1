/*
 * Popup panel that remembers which widget an auto-hide closed and when, so wasJustShown can report
 * whether that widget was auto-closed within the last 200 ms; an explicit hide clears the record.
 */
package de.dorlevex.relayrpc.client.gui;

import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.Widget;

public class PopupPanelExt extends PopupPanel {
	private static final int DELAY = 200;
	private Widget closeWidget;
	private long closeTimestamp;

	public PopupPanelExt(boolean autoHide) {
		super(autoHide);
	}

	@Override
	public void hide(boolean autoHide) {
		if (isShowing()) {
			if (autoHide) {
				// remember what was auto-hidden and when
				closeWidget = getWidget();
				closeTimestamp = System.currentTimeMillis();
			} else {
				closeWidget = null;
				closeTimestamp = 0;
			}
		}
		super.hide(autoHide);
	}

	public boolean wasJustShown(Widget w) {
		// Auto-hidden at 1000 ms and asked at 1150 gives 150 ≤ 200, so true; asked at 1250 gives
		// false.
		if (w == closeWidget && (System.currentTimeMillis() - closeTimestamp) <= DELAY) {
			return true;
		}
		return false;
	}
}
