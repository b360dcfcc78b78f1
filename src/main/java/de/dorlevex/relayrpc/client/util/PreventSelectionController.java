package de.dorlevex.relayrpc.client.util;

import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.Widget;

/**
 * This class is responsible for plugIn and plugOut of text selection prevention on a given widget.
 * 
 */
public class PreventSelectionController
{
    /**
     * Turns off text selection and dragging on the widget's element.
     */
    public static void plugIn(
        Widget w)
    {
        setTextSelectInternal(
            w.getElement(),
            true);
    }

    /**
     * Clears the drag and selectstart handlers and the Mozilla user-select style, and sets
     * unselectable to "off".
     */
    public static void plugInEnable(
        Widget w)
    {
        setTextSelectInternal(
            w.getElement(),
            false);
    }

    /**
     * Removes the ondrag and onselectstart handlers only when they are set. Styles and
     * unselectable stay as they are.
     */
    public static void unplug(
        Widget w)
    {
        removeTextSelectInternal(
            w.getElement());
    }

    /**
     * Returning false from ondrag and onselectstart cancels the browser's default drag and
     * selection start.
     */
    private static native void setTextSelectInternal(
        Element e,
        boolean disableTextSelect)
    /*-{
      if (disableTextSelect) {
        e.ondrag = function (event) {
          return false;
        };
        e.onselectstart = function (event) {
          return false;
        };
        e.style.MozUserSelect = "none";
        e.style.KhtmlUserSelect = "none";
        e.unselectable = "on";
      }
      else {
        e.ondrag = null;
        e.onselectstart = null;
        e.style.MozUserSelect = null;
        e.style.KhtmlUserSelect = null;
        e.unselectable = "off";
      }
    }-*/;

    private static native void removeTextSelectInternal(
        Element e)
    /*-{
      if (e.ondrag) {
        e.ondrag = null;
        var attribute = "ondrag";
        e.ondrag = null;
        e.removeAttribute(attribute, 0);
      }
      if (e.onselectstart) {
        e.onselectstart = null;
        var attribute = "onselectstart";
        e.onselectstart = null;
        e.removeAttribute(attribute, 0);
      }
    }-*/;

}
