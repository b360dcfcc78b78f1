/*
 * Draws a list of root FastTreeItems as a FastTable with one row per visible item, and routes
 * mouse, double-click and context-menu events back to items through element ids. Every render
 * rebuilds the table and visibleItems, and visibleItems indexes are written into "item_N" and
 * "button_N" ids, so those ids hold only until the next render. The selection is kept in
 * selectedItem and shown by setting the class of the item widget's parent element. Listeners hear
 * about selection and double-click. The tree also acts as a DndSource by forwarding to the
 * selected item's widget.
 */
package de.dorlevex.relayrpc.client.gui.tree;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.ContextMenuEvent;
import com.google.gwt.event.dom.client.ContextMenuHandler;
import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.dom.client.DoubleClickHandler;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.dom.client.TouchEndEvent;
import com.google.gwt.event.dom.client.TouchEndHandler;
import com.google.gwt.event.dom.client.TouchMoveEvent;
import com.google.gwt.event.dom.client.TouchMoveHandler;
import com.google.gwt.event.dom.client.TouchStartEvent;
import com.google.gwt.event.dom.client.TouchStartHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.MenuBar;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;

import de.dorlevex.relayrpc.client.gui.FastTable;
import de.dorlevex.relayrpc.client.gui.GlobalPopup;
import de.dorlevex.relayrpc.client.gui.dnd.DndController;
import de.dorlevex.relayrpc.client.gui.dnd.DndSource;
import de.dorlevex.relayrpc.client.gui.dnd.DndTarget;
import de.dorlevex.relayrpc.client.images.RpcImages;
import de.dorlevex.relayrpc.client.util.DOMHelper;

import java.util.ArrayList;
import java.util.List;

public class FastTree extends Composite implements DoubleClickHandler, MouseDownHandler, ContextMenuHandler, DndSource {
	
	private SimplePanel container;
	private FastTreeItem selectedItem;
	/**
	 * Root items in display order; moveUp and moveDown reorder only this list, so only roots can
	 * be moved.
	 */
	private List<FastTreeItem> items = new ArrayList<FastTreeItem>();
	private ArrayList<FastTreeListener> listeners = new ArrayList<FastTreeListener>();
	/**
	 * Items in render order, rebuilt on each render; index N matches the ids item_N and button_N.
	 */
	private List<FastTreeItem> visibleItems = new ArrayList<FastTreeItem>();
	
	public FastTree() {
		this.container = new SimplePanel();
		initWidget(container);
		addDomHandler(this, DoubleClickEvent.getType());
		addDomHandler(this, MouseDownEvent.getType());
		addDomHandler(this, ContextMenuEvent.getType());
	}
	
	@Override
	protected void onAttach() {
		// The tree is offered to DndController as a drag source only while attached.
		DndController.add(this);
		super.onAttach();
	}

	@Override
	protected void onDetach() {
		DndController.remove(this);
		super.onDetach();
	}

	@Override
	public void onDoubleClick(@SuppressWarnings("unused") final DoubleClickEvent event) {
		// Listeners get whatever is currently selected, which the mouse-down before the double
		// click will normally have set.
		for (FastTreeListener l: listeners) {
			l.onTreeItemDblClicked(getSelectedItem());
		}
	}

	@Override
	public void onMouseDown(final MouseDownEvent event) {
		// The elements under the pointer are scanned in the order DOMHelper returns them, and the
		// first expander button or item label found decides the action.
		final List<Element> elements = DOMHelper.elementsAt(this.container.getElement(), event.getNativeEvent().getClientX(), event.getNativeEvent().getClientY());
		for (Element e: elements) {
			String id = e.getId();
			if (id == null) {
				continue;
			}
			if (id.startsWith("button_")) {
				// "button_" is seven characters, so button_3 toggles visibleItems[3].
				int index = Integer.parseInt(id.substring(7));
				FastTreeItem item = visibleItems.get(index);
				item.setState(this, !item.getState());
				// A re-render is needed because opening or closing changes which rows exist.
				// Opening an unloaded FastTreeItemImpl has already rendered once from
				// loadChildren.
				render();
				event.stopPropagation();
				break;
			}
			if (!id.startsWith("item_")) {
				continue;
			}
			// "item_" is five characters, so item_12 selects visibleItems[12] and fires the select
			// command and listeners.
			int index = Integer.parseInt(id.substring(5));
			FastTreeItem item = visibleItems.get(index);
			event.stopPropagation();
			setSelectedItem(item, true);
			break;
		}
	}

	@Override
	public void onContextMenu(final ContextMenuEvent event) {
		final int x = event.getNativeEvent().getClientX();
		final int y = event.getNativeEvent().getClientY();
		FastTreeItem item = getItemAt(x, y);
		if (item != null) {
			// A right-click selects the item without firing the select command or the listeners.
			setSelectedItem(item, false);
			MenuBar menu = item.createPopupMenu();
			// With no menu, preventDefault is skipped, so the browser's own context menu still
			// appears.
			if (menu == null) {
				return;
			}
			GlobalPopup.show(menu, x, y);
			event.preventDefault();
			event.stopPropagation();
		}
	}

	/**
	 * Rebuilds the whole table from the roots; render passes refresh true to getWidget, so every
	 * item widget is recreated.
	 */
	public void render() {
		FastTable table = new FastTable();
		table.setStyleName("iolap-Tree");
		// Cleared first because each item's number is the list size at the moment the walk reaches
		// it.
		visibleItems.clear();
		for (FastTreeItem item: this.items) {
			render(table, item, 0);
		}
		this.container.setWidget(table);
	}
	
	private void render(final FastTable table, final FastTreeItem item, int depth) {
		if (item == null) {
			return;
		}
		
		table.addRow();
		
		final RpcImages img = RpcImages.instance;
		final FastTreeItem[] children = item.getChildren();
		final int itemNumber = visibleItems.size();
		
		final Image treeIcon;
		// Null children means not yet loaded, so such items still get an expander; only an empty
		// array marks a leaf, and leaves get no button id.
		if (children != null && children.length == 0) {
			treeIcon = new Image(img.icon_tree_leaf());
		}
		else {
			if (item.getState()) {
				treeIcon = new Image(img.icon_tree_open());
			}
			else {
				treeIcon = new Image(img.icon_tree_closed());
			}
			treeIcon.getElement().setId("button_" + itemNumber);
		}
		
		table.add(treeIcon);
		
		if (depth > 0) {
			// Indentation is 16px per level; for example, depth 2 gives paddingLeft 32px on the
			// current cell.
			DOM.setStyleAttribute(table.getCell(), "paddingLeft", new StringBuilder().append(16 * depth).append("px").toString());
		}
		
		final Widget w = item.getWidget(this, true);
		w.getElement().setId("item_" + itemNumber);
		table.addToCurrentCell(w);
		
		// Reference comparison against the current selection.
		if (this.selectedItem == item) {
			table.setCellStyle("selected");
		}
		
		this.visibleItems.add(item);
		
		// Children of closed items are skipped, so they get no row and no visibleItems index.
		if (item.getState() && children != null) {
			depth++;
			for (FastTreeItem child: children) {
				render(table, child, depth);
			}
		}
	}
	
	public void addTreeListener(final FastTreeListener l) {
		this.listeners.add(l);
	}
	
	public void removeTreeListener(final FastTreeListener l) {
		this.listeners.remove(l);
	}
	
	/**
	 * Moves the "selected" class from the old item's cell to the new one without re-rendering.
	 * getWidget with false returns the cached widget, which is the one in the table. The new item
	 * must not be null.
	 */
	public void setSelectedItem(final FastTreeItem item, final boolean fire) {
		if (this.selectedItem != null) {
			final Element e = this.selectedItem.getWidget(this, false).getElement();
			final Element p = DOM.getParent(e);
			if (p != null) {
				DOM.setElementProperty(p, "className", null);
			}
		}
		this.selectedItem = item;
		final Element e = item.getWidget(this, false).getElement();
		final Element p = DOM.getParent(e);
		if (p != null) {
			DOM.setElementProperty(p, "className", "selected");
		}
		if (fire) {
			final Command selectCommand = item.getSelectCommand();
			if (selectCommand != null) {
				// The select command runs deferred, after the listeners have been told
				// synchronously.
				Scheduler.get().scheduleDeferred(selectCommand);
			}
			fireItemSelected(item);
		}
	}
	
	private void fireItemSelected(final FastTreeItem item) {
		for (FastTreeListener l: listeners) {
			l.onTreeItemSelected(item);
		}
	}

	public FastTreeItem getSelectedItem() {
		return this.selectedItem;
	}
	
	public void collapse() {
		collapse(false);
	}

	/**
	 * Closes every descendant, then sets each root to openRoots, so passing true leaves the roots
	 * open and all their children closed.
	 */
	public void collapse(final boolean openRoots) {
		for (FastTreeItem item: this.items) {
			collapse(item, false);
			item.setState(this, openRoots);
		}
		render();
	}
	
	public void expand() {
		for (FastTreeItem item: this.items) {
			// Reuses the recursive helper with true; opening an item with unloaded children calls
			// loadChildren, which may render on its own.
			collapse(item, true);
		}
		render();
	}
	
	/**
	 * Sets the state on an item and its descendants. Children are read after setState, so children
	 * that opening has just loaded are visited as well.
	 */
	private void collapse(final FastTreeItem item, final boolean state) {
		if (item == null) {
			return;
		}
		item.setState(this, state);
		final FastTreeItem[] children = item.getChildren();
		if (children != null) {
			for (FastTreeItem child: children) {
				collapse(child, state);
			}
		}
	}
	
	public void removeItems() {
		removeItems(true);
	}
	
	/**
	 * Passing false lets callers make several changes and then render once.
	 */
	public void removeItems(final boolean render) {
		this.items.clear();
		if (render) {
			render();
		}
	}
	
	public void addItem(final FastTreeItem item) {
		addItem(item, true);
	}
	
	public void addItem(final FastTreeItem item, final boolean render) {
		this.items.add(item);
		if (render) {
			render();
		}
	}

	public FastTreeItem[] getItems() {
		return this.items.toArray(new FastTreeItem[0]);
	}
	
	public int getItemCount() {
		return this.items.size();
	}
	
	public FastTreeItem getItem(final int n) {
		return this.items.get(n);
	}
	
	public void removeItem(final FastTreeItem item) {
		this.items.remove(item);
		render();
	}
	
	public boolean moveUp() {
		if (this.selectedItem == null) {
			return false;
		}
		int index = this.items.indexOf(this.selectedItem);
		// index < 1 covers both -1, where the selection is not a root, and 0, where it is already
		// first.
		if (index < 1) {
			return false;
		}
		this.items.remove(index);
		this.items.add(index - 1, this.selectedItem);
		render();
		return true;
	}
	
	public boolean moveDown() {
		if (this.selectedItem == null) {
			return false;
		}
		int index = this.items.indexOf(this.selectedItem);
		// Refuses when the selection is not a root or is already last; for example, with three
		// roots, index 2 returns false.
		if ((index == -1) || (index >= this.items.size() - 1)) {
			return false;
		}
		this.items.remove(index);
		this.items.add(index + 1, this.selectedItem);
		render();
		return true;
	}
	
	/**
	 * Returns the root whose subtree holds otherItem, compared by reference, or null.
	 */
	public FastTreeItem getRootItem(final FastTreeItem otherItem) {
		for (FastTreeItem item: this.items) {
			if (contains(item, otherItem)) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Depth-first search over loaded children only; a null child array ends the branch.
	 */
	private boolean contains(final FastTreeItem parent, final FastTreeItem child) {
		if (parent == child) {
			return true;
		}
		final FastTreeItem[] children = parent.getChildren();
		if (children == null) {
			return false;
		}
		for (FastTreeItem item: children) {
			if (contains(item, child)) {
				return true;
			}
		}
		return false;
	}
	
	public FastTreeItem getRoot() {
		if (this.items.isEmpty()) {
			return null;
		}
		return this.items.get(0);
	}
	
	/**
	 * The extra handlers are added to the composite's DOM events next to the tree's own handlers.
	 */
	public HandlerRegistration addMouseDownHandler(final MouseDownHandler handler) {
		return addDomHandler(handler, MouseDownEvent.getType());
	}
	
	public HandlerRegistration addMouseMoveHandler(final MouseMoveHandler handler) {
		return addDomHandler(handler, MouseMoveEvent.getType());
	}

	public HandlerRegistration addMouseOutHandler(final MouseOutHandler handler) {
		return addDomHandler(handler, MouseOutEvent.getType());
	}
	
	public HandlerRegistration addMouseUpHandler(final MouseUpHandler handler) {
		return addDomHandler(handler, MouseUpEvent.getType());
	}
	
	public HandlerRegistration addTouchEndHandler(final TouchEndHandler handler) {
		return addDomHandler(handler, TouchEndEvent.getType());
	}

	public HandlerRegistration addTouchMoveHandler(final TouchMoveHandler handler) {
		return addDomHandler(handler, TouchMoveEvent.getType());
	}

	public HandlerRegistration addTouchStartHandler(final TouchStartHandler handler) {
		return addDomHandler(handler, TouchStartEvent.getType());
	}

	/**
	 * The DndSource methods forward to the selected item's widget when it is itself a DndSource,
	 * such as DndLabel; otherwise the data is null and the modes are 0.
	 */
	@Override
	public Object getData() {
		final DndSource source = getDndSourceItem();
		if (source == null) {
			return null;
		}
		return source.getData();
	}
	
	@Override
	public void onBeforeDrop(final boolean copyMode, final DndTarget targetItem) {
		DndSource source = getDndSourceItem();
		if (source == null) {
			return;
		}
		source.onBeforeDrop(copyMode, targetItem);
	}

	@Override
	public void onAfterDrop(final boolean copyMode) {
		DndSource source = getDndSourceItem();
		if (source == null) {
			return;
		}
		source.onAfterDrop(copyMode);
	}

	@Override
	public int getModes() {
		DndSource source = getDndSourceItem();
		if (source == null) {
			return 0;
		}
		return source.getModes();
	}

	private DndSource getDndSourceItem() {
		final FastTreeItem item = getSelectedItem();
		if (item == null) {
			return null;
		}
		// Uses the cached widget, so the lookup never creates a new one.
		final Widget w = item.getWidget(this, false);
		if (w == null) {
			return null;
		}
		if (w instanceof DndSource) {
			return (DndSource)w;
		}
		return null;
	}

	/**
	 * Same id scan as onMouseDown, but expander buttons are ignored and only labels resolve to an
	 * item.
	 */
	private FastTreeItem getItemAt(final int x, final int y) {
		final List<Element> elements = DOMHelper.elementsAt(this.container.getElement(), x, y);
		for (Element e: elements) {
			String id = e.getId();
			if (id == null) {
				continue;
			}
			if (id.startsWith("item_")) {
				int index = Integer.parseInt(id.substring(5));
				return visibleItems.get(index);
			}
		}
		return null;
	}

}
