/*
 * Static helpers over the GWT DOM that share no state. They copy inline style properties from one
 * element to another with fallbacks, set pixel sizes, list the elements stacked under a viewport
 * point up to a given ancestor, read an element's computed style, and let a LayoutPanel child's
 * container show overflow. transferStyles is a fixed sequence of transferStyle calls followed by
 * two forced settings.
 */
package de.dorlevex.relayrpc.client.util;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.LayoutPanel;
import com.google.gwt.user.client.ui.Widget;

import de.dorlevex.relayrpc.client.notifier.Notifyer;

import java.util.ArrayList;
import java.util.List;

public class DOMHelper
{
    /**
     * Transfers styles from source to target.
     * 
     * @param source
     *            Source element
     * @param target
     *            Target element
     */
    public static void transferStyles(
        Element source,
        Element target)
    {
        // Each property falls back to its given default when the source has none. For example, a
        // source without a backgroundColor gives the target "white". The default for color and
        // fontFamily is null, so the target keeps its own value when the source has none.
        transferStyle(
            source,
            target,
            "backgroundColor",
            "white");
        transferStyle(
            source,
            target,
            "color",
            null);
        transferStyle(
            source,
            target,
            "fontFamily",
            null);
        transferStyle(
            source,
            target,
            "fontSize",
            "11px");
        transferStyle(
            source,
            target,
            "textAlign",
            "right");

        // These two are set whatever the source holds, so the target always ends up with no border
        // and no padding.
        DOM.setStyleAttribute(
            target,
            "borderStyle",
            "none");
        DOM.setStyleAttribute(
            target,
            "padding",
            "0px");
    }

    /**
     * The value is looked up first through DOM.getStyleAttribute, then through the element's Style
     * object, and finally taken from defaultValue. A null or whitespace-only value counts as
     * missing at each step, and the target is written only when a non-blank value remains. Any
     * Throwable goes to Notifyer.show instead of propagating, so one failing property does not
     * stop the other calls in transferStyles.
     */
    public static void transferStyle(
        Element source,
        Element target,
        String name,
        String defaultValue)
    {
        try
        {
            String value = DOM.getStyleAttribute(
                source,
                name);
            if (value == null || value.trim().length() == 0)
            {
                Style style = source.getStyle();
                if (style != null)
                {
                    value = style.getProperty(
                        name);
                }
            }
            if (value == null || value.trim().length() == 0)
            {
                value = defaultValue;
            }

            if (value != null && value.trim().length() > 0)
            {
                DOM.setStyleAttribute(
                    target,
                    name,
                    value);
            }
        }
        catch (Throwable t)
        {
            Notifyer.show(t);
        }
    }

    public static void setWidth(
        Element e,
        int width)
    {
        // The number is written with no range check; for example, 120 becomes "120px".
        DOM.setStyleAttribute(
            e,
            "width",
            width + "px");
    }

    public static void setHeight(
        Element e,
        int height)
    {
        DOM.setStyleAttribute(
            e,
            "height",
            height + "px");
    }

    /**
     * The result starts with the element hit at viewport point (x, y), then holds each parent in
     * turn, innermost first, and stops before element, which is never included. If nothing is hit,
     * the list is empty. If element is not an ancestor of the hit, the walk goes on until
     * getParent returns null.
     */
    public static List<Element> elementsAt(
        Element element,
        int x,
        int y)
    {
        List<Element> result = new ArrayList<Element>();
        Element e = elementFromPoint(
            x,
            y);

        while (e != null && !e.equals(
            element))
        {
            result.add(
                e);
            e = DOM.getParent(
                e);
        }
        return result;
    }

    private static native com.google.gwt.user.client.Element elementFromPoint(
        int x,
        int y)
    /*-{
        return $doc.elementFromPoint(x, y);
    }-*/;

    /**
     * The currentStyle map is used where the element has one, otherwise getComputedStyle's
     * property value. The result is "" when neither gives a non-empty value, and the same
     * styleName string is used as the key in both lookups.
     */
    public static native String getCurrentStyle(
        Element el,
        String styleName)
    /*-{
      if (el.currentStyle) {
        return el.currentStyle[styleName]
      }
      if (window.getComputedStyle) {
        var value = el.ownerDocument.defaultView.getComputedStyle(el,null).getPropertyValue(styleName)
        if (value != "") {
          return value;
        }
      }
      return "";
    }-*/;

    public static void setOverflowVisible(
        LayoutPanel container,
        Widget widget)
    {
        // The overflow goes on the container element that the LayoutPanel wraps around widget, not
        // on widget itself, so widget must already be a child of container.
        container.getWidgetContainerElement(
            widget).getStyle().setOverflow(
            Style.Overflow.VISIBLE);
    }

}
