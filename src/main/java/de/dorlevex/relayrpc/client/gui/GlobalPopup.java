/*
 * One shared auto-hiding popup for the whole page: each show replaces its content and, in a
 * deferred command, places an iframe of the same position and size behind it; the close handler
 * removes that frame from the root panel again.
 */
package de.dorlevex.relayrpc.client.gui;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;

public class GlobalPopup {
	private static PopupPanelExt popup;
	private static IFrame frame;

	static {
		frame = new IFrame();
		frame.setStyleName("gwt-PopupBackFrame");
		popup = new PopupPanelExt(true);
		popup.addCloseHandler(new CloseHandler<PopupPanel>() {

			@Override
			public void onClose(CloseEvent<PopupPanel> event) {
				RootPanel.get().remove(frame);
			}
		});
	}

	public static void show(final Widget w, final int x, final int y) {
		popup.setAnimationEnabled(false);
		popup.setWidget(w);
		popup.setPopupPosition(x, y);
		popup.show();
		// Runs after the browser has laid out the widget, so its size is known, and keeps a 5 px
		// margin to the window edge: x 900 in a 1000 px wide window with a 200 px wide widget
		// gives min(900, 795) = 795.
		Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
			@Override
			public void execute() {
				int mx = Math.min(x, Window.getClientWidth() - w.getOffsetWidth() - 5);
				int my = Math.min(y, Window.getClientHeight() - w.getOffsetHeight() - 5);
				popup.setPopupPosition(mx, my);
			}
		});
		showFrame();
	}

	private static void showFrame() {
		// Deferred commands run in the order scheduled, so after a show at a point the frame
		// copies the already clamped position.
		Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
			@Override
			public void execute() {
				RootPanel.get().add(frame, popup.getAbsoluteLeft(), popup.getAbsoluteTop());
				frame.setPixelSize(popup.getOffsetWidth(), popup.getOffsetHeight());
			}
		});
	}

	public static void show(final Widget w, Widget owner) {
		popup.setAnimationEnabled(false);
		popup.setWidget(w);
		popup.showRelativeTo(owner);
		showFrame();
	}

	public static void hide() {
		popup.hide();
	}

	public static boolean wasJustShown(Widget w) {
		return popup.wasJustShown(w);
	}

	public static PopupPanel getPanel() {
		return popup;
	}

}
