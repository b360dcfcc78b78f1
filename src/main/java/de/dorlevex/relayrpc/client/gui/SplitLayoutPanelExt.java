/*
 * Split layout panel that re-runs layout whenever re-attached after an earlier attachment.
 */
package de.dorlevex.relayrpc.client.gui;

import com.google.gwt.user.client.ui.SplitLayoutPanel;

public class SplitLayoutPanelExt extends SplitLayoutPanel {

  @Override
  protected void onAttach() {
    boolean layout = isOrWasAttached();
    super.onAttach();
    if (layout) {
      forceLayout();
    }
  }
}
