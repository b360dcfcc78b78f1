/*
 * Tab layout panel that, when re-attached after an earlier attach, forces layout on the inner
 * layout panel it wraps, obtained through getWidget.
 */
package de.dorlevex.relayrpc.client.gui;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.LayoutPanel;
import com.google.gwt.user.client.ui.TabLayoutPanel;

public class TabLayoutPanelExt extends TabLayoutPanel {

  public TabLayoutPanelExt(double barHeight, Style.Unit unit) {
    super(barHeight, unit);
  }

  @Override
  protected void onAttach() {
    LayoutPanel p = (LayoutPanel) getWidget();
    boolean layout = isOrWasAttached();
    super.onAttach();
    if (layout) {
      p.forceLayout();
    }
  }
}
