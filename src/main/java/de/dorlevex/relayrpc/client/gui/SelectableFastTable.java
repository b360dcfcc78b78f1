/*
 * Table whose body rows can be selected by clicking: a plain click selects one row, Ctrl toggles a
 * row, Shift extends a range. Selected rows are held as tbody child indices in a sorted set and
 * painted with an orange background.
 */
package de.dorlevex.relayrpc.client.gui;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Element;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class SelectableFastTable extends ClickableFastTable {

	private static final String SELECTION_COLOR = "orange";
	/**
	 * Indices of tbody children; the public getter and setter shift them by one, so tbody row 3 is
	 * reported as 2 and setSelection of 2 marks row 3.
	 */
	private Set<Integer> selection = new TreeSet<Integer>();

	public SelectableFastTable(boolean createColGroup, boolean enableSelection) {
		super(createColGroup);
	    if(enableSelection) {
	    	enableSelection();
	    }
	    getElement().getStyle().setCursor(Style.Cursor.DEFAULT);
	}
	
	public void enableSelection() {
		addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				boolean add = event.getNativeEvent().getCtrlKey();
				boolean fill = event.getNativeEvent().getShiftKey();
				Element root = SelectableFastTable.this.getBodyElement();
				// Collects the elements under the pointer from the deepest up to the body, and
				// toggles any that is a direct tbody row, found by its position.
				List<Element> elements = DOMHelper.elementsAt(root,
						event.getClientX(), event.getClientY());
				for (Element e : elements) {
					if ("tr".equalsIgnoreCase(e.getTagName())) {
						for (int n = 0; n < root.getChildCount(); n++) {
							Element c = root.getChild(n).cast();
							if (c == e) {
								toggleRow(n, add, fill);
								break;
							}
						}
					}
				}
				event.preventDefault();
			}
		});
	}
	
	private void toggleRow(int n, boolean add, boolean fill) {
		if (!add && !fill) {
			selection.clear();
		}
		if (fill && !selection.isEmpty()) {
			// Shift extends from the lowest selected index: with {2}, Shift on 5 adds 3 to 5 and
			// Shift on 0 adds 0 and 1; existing entries stay.
			int first = selection.iterator().next();
			if (n > first) {
				for (int i = first + 1; i <= n; i++) {
					selection.add(i);
				}
			} else if (first > n) {
				for (int i = n; i < first; i++) {
					selection.add(i);
				}
			}
		} else {
			if (selection.contains(n)) {
				selection.remove(n);
			} else {
				selection.add(n);
			}
		}
		showSelection();
	}

	private void showSelection() {
		Element tbody = getBodyElement();
		for (int n = 0; n < tbody.getChildCount(); n++) {
			Element tr = tbody.getChild(n).cast();
			if (selection.contains(n)) {
				tr.getStyle().setBackgroundColor(SELECTION_COLOR);
			} else {
				tr.getStyle().setBackgroundColor(null);
			}
		}
	}

	public int[] getSelectedRows() {
		int[] result = new int[selection.size()];
		int p = 0;
		for (int s : selection) {
			result[p++] = s - 1;
		}
		return result;
	}

	public void setSelection(int[] newSelection) {
		selection.clear();
		for (int s : newSelection) {
			selection.add(s + 1);
		}
		showSelection();
	}
}
