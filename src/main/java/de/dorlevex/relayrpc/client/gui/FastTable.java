/*
 * Builds an HTML table cell by cell through a cursor: trElement is the current row and tdElement
 * the last added cell. Each add method appends a td or th to the current row, opening one if none
 * exists, and the per-cell setters then act on that last cell. clear empties the body and resets
 * the cursor; getCells and cellAt read cells back for hit testing.
 */
package de.dorlevex.relayrpc.client.gui;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.ComplexPanel;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;

public class FastTable extends ComplexPanel {
  private Element tableElement;
  private Element bodyElement;
  /**
   * Current row; null until the first row is opened and again after clear, which makes the next
   * cell start a fresh row.
   */
  private Element trElement;
  /**
   * Last cell added, either td or th; every per-cell setter writes to it, so calling one before
   * any cell exists has no target.
   */
  private Element tdElement;
  /**
   * Null unless constructed with createColGroup true, which addColumnWidth depends on.
   */
  private Element colgroupElement;

  public FastTable() {
    this(false);
  }

  public FastTable(boolean createColGroup) {
    tableElement = DOM.createTable();
    setElement(tableElement);
    setStyleName("iolap-Table");
    if (createColGroup) {
      // The column group is appended before the body so it precedes tbody inside the table, where
      // column definitions must come.
      colgroupElement = DOM.createColGroup();
      DOM.appendChild(tableElement, colgroupElement);
    }
    bodyElement = DOM.createTBody();
    DOM.appendChild(tableElement, bodyElement);
    setCellPadding(0);
    setCellSpacing(0);
  }

  public void addRow() {
    trElement = DOM.createTR();
    DOM.appendChild(bodyElement, trElement);
  }

  public void addToCell(Widget w, Element e) {
    add(w, e);
  }

  public void add(Widget w) {
    addCell(DOM.createTD());
    add(w, tdElement);
  }

  public void addHeader(Widget w) {
    addCell(DOM.createTH());
    add(w, tdElement);
  }

  public void add(String text) {
    addCell(DOM.createTD());
    DOM.setInnerText(tdElement, text);
  }

  public void addLimited(String text) {
    addCell(DOM.createTD());
    Element divElement = DOM.createDiv();
    divElement.getStyle().setOverflow(Style.Overflow.HIDDEN);
    divElement.getStyle().setWhiteSpace(Style.WhiteSpace.NOWRAP);
    DOM.appendChild(tdElement, divElement);
    DOM.setInnerText(divElement, text);
  }

  public void addHTML(String text) {
    addCell(DOM.createTD());
    DOM.setInnerHTML(tdElement, text);
  }

  public void addEmptyCell() {
    addCell(DOM.createTD());
    DOM.setInnerHTML(tdElement, "&nbsp;");
  }

  public void addHeader(String text) {
    addCell(DOM.createTH());
    DOM.setInnerText(tdElement, text);
  }

  public void addEmptyHeader() {
    addCell(DOM.createTH());
    DOM.setInnerHTML(tdElement, "&nbsp;");
  }

  /**
   * Opens a first row lazily, so a one-row table can be filled with add calls alone; later rows
   * need explicit addRow calls.
   */
  private void addCell(Element e) {
    if (trElement == null) {
      addRow();
    }
    tdElement = e;
    DOM.appendChild(trElement, tdElement);
  }

  public Element getCell() {
    return tdElement;
  }

  public void setCellStyle(String style) {
     DOM.setElementProperty(tdElement, "className", style);
  }

  public void setCellWidth(String width) {
    // Any exception from the style write is logged through GWT.log and not rethrown; the height
    // setter has no such guard.
    try {
      setCellWidth(tdElement, width);
    } catch (Exception e) {
      GWT.log("Unable to set cell size", e);
    }
  }

  public void setCellHeight(String height) {
    setCellHeight(tdElement, height);
  }

  public static void setCellWidth(Element element, String width) {
    DOM.setStyleAttribute(element, "width", width);
  }

  public static void setCellHeight(Element element, String height) {
    DOM.setStyleAttribute(element, "height", height);
  }

  @Override
  public void clear() {
    // Removing child widgets first detaches them from the panel; the loop then drops every row,
    // including text-only cells that hold no widget. The column group sits outside tbody and is
    // kept.
    super.clear();
    while (true) {
      Element e = DOM.getFirstChild(bodyElement);
      if (e == null) {
        break;
      }
      DOM.removeChild(bodyElement, e);
    }
    trElement = null;
    tdElement = null;
  }

  public void setPadding(int padding) {
    tdElement.getStyle().setPadding(padding, Style.Unit.PX);
  }

  public void setCellPadding(int padding) {
    DOM.setElementProperty(getElement(), "cellPadding", String.valueOf(padding) + "px");
  }

  public void setColSpan(int span) {
    if (span > 0) {
      DOM.setElementPropertyInt(tdElement, "colSpan", span);
    }
  }

  public void setRowSpan(int span) {
    if (span > 0) {
      DOM.setElementPropertyInt(tdElement, "rowSpan", span);
    }
  }

  public void setHorizontalAlignment(HasHorizontalAlignment.HorizontalAlignmentConstant align) {
    DOM.setElementProperty(tdElement, "align", align.getTextAlignString());
  }

  public void setVerticalAlignment(HasVerticalAlignment.VerticalAlignmentConstant align) {
    DOM.setElementProperty(tdElement, "vAlign", align.getVerticalAlignString());
  }

  public void setCellSpacing(int spacing) {
    DOM.setElementPropertyInt(getElement(), "cellSpacing", spacing);
  }

  public void addToCurrentCell(Widget w) {
    add(w, tdElement);
    DOM.appendChild(tdElement, w.getElement());
  }

  public void addCellStyle(String newClass) {
    String oldClass = DOM.getElementProperty(tdElement, "className");
    // Appends the class to any existing ones: a cell with class "a" given "b" ends with "a b",
    // while a cell without a class simply gets "b".
    if (oldClass == null || oldClass.length() == 0) {
      setCellStyle(newClass);
    } else {
      setCellStyle(oldClass + " " + newClass);
    }
  }

  public Element addColumnWidth(String width) {
    Element colElement = DOM.createCol();
    colElement.setAttribute("width", width);
    colgroupElement.appendChild(colElement);
    return colElement;
  }

  /**
   * Collects every cell of every body row in row-major order, headers included, by walking each
   * row's child elements.
   */
  public List<Element> getCells() {
    List<Element> cells = new ArrayList<Element>();
    int rowCount = bodyElement.getChildCount();
    for (int yy = 0; yy < rowCount; yy++) {
      Element row = bodyElement.getChild(yy).cast();
      Element c = row.getFirstChildElement().cast();
      while (c != null) {
        cells.add(c);
        c = c.getNextSiblingElement().cast();
      }
    }
    return cells;
  }

  /**
   * Hit test in absolute page coordinates that returns the first cell, in getCells order, whose
   * box contains the point with all four edges inclusive; for a cell from left 0 to right 50 and
   * top 10 to bottom 30, the point (50, 30) matches and (51, 30) does not. Returns null when no
   * cell matches.
   */
  public Element cellAt(int x, int y) {
    List<Element> cells = getCells();
    for (Element c : cells) {
      int t = c.getAbsoluteTop();
      if (t > y) {
        continue;
      }
      int l = c.getAbsoluteLeft();
      if (l > x) {
        continue;
      }
      int r = c.getAbsoluteRight();
      if (r < x) {
        continue;
      }
      int b = c.getAbsoluteBottom();
      if (b >= y) {
        return c;
      }
    }
    return null;
  }

  public Element getBodyElement() {
    return bodyElement;
  }
}
