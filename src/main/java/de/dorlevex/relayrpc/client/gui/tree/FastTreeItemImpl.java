/*
 * Holds the state of one tree node: user object, parent link, child array, open flag and cached
 * row widget. Children stay null until the node is first opened, when loadChildren fills them, and
 * FastTree reads them to draw expanders and rows. The item is its own select command, so selecting
 * it runs onSelect deferred.
 */
package de.dorlevex.relayrpc.client.gui.tree;

import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.MenuBar;
import com.google.gwt.user.client.ui.Widget;

import de.dorlevex.relayrpc.client.gui.IconLabel;

/** Basic model tree items. Override loadChildren() for dynamic item loading.
 */
public abstract class FastTreeItemImpl implements FastTreeItem, Command {
	
	private FastTreeItem parent;
	private boolean isExpanded;
	private FastTreeItem[] children;
	private Widget widget;
	private Object userObject;

	public FastTreeItemImpl(final Object userObject) {
		this.userObject = userObject;
	}
	
	public void setUserObject(final Object userObject) {
		this.userObject = userObject;
	}
	
	@Override
	public void setChildren(final FastTreeItem[] children) {
		this.children = children;
		if (children != null) {
			for (FastTreeItem child: children) {
				if (child == null) {
					continue;
				}
				child.setParent(this);
			}
		}
	}
	
	@Override
	public FastTreeItem[] getChildren() {
		return this.children;
	}
	
	@Override
	public void removeItems() {
		// Resets to null, so the next opening calls loadChildren again.
		this.children = null;
	}
	
	@Override
	public final Widget getWidget(final FastTree fastTree, final boolean refresh) {
		// With refresh true a new widget is built every time; with false the cached one is reused
		// and created only on first use.
		if (refresh || this.widget == null) {
			this.widget = createWidget(fastTree);
		}
		return this.widget;
	}
	
	@Override
	public boolean getState() {
		return this.isExpanded;
	}
	
	@Override
	public void setState(final FastTree fastTree, final boolean b) {
		this.isExpanded = b;
		if (b) {
			// Children are loaded only when the item opens with null children; closing keeps the
			// loaded children.
			if (this.children == null) {
				loadChildren(fastTree);
			}
		}
	}
	
	protected Widget createWidget(@SuppressWarnings("unused") final FastTree fastTree) {
		return new IconLabel(getIcon(), getName());
	}
	
	public Object getUserObject() {
		return this.userObject;
	}
	
	protected String getStyle() {
		return null;
	}
	
	@Override
	public Command getSelectCommand() {
		return this;
	}
	
	abstract protected ImageResource getIcon();
	abstract protected String getName();
	
	public void loadChildren(final FastTree fastTree) {
		// The default gives no children, so after this render the item shows as a leaf.
		this.children = new FastTreeItem[0];
		fastTree.render();
	}
	
	@Override
	public FastTreeItem getParent() {
		return this.parent;
	}
	
	@Override
	public void setParent(final FastTreeItem item) {
		this.parent = item;
	}
	
	@Override
	public final void execute() {
		onSelect();
	}

	protected void onSelect() {
		// NOP
	}
	
	@Override
	public MenuBar createPopupMenu() {
		return null;
	}

}
