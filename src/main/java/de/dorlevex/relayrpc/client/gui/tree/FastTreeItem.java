/*
 * Contract FastTree uses to read an item's open state, parent and children, row widget, select
 * command and optional context menu.
 */
package de.dorlevex.relayrpc.client.gui.tree;

import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.MenuBar;
import com.google.gwt.user.client.ui.Widget;

public interface FastTreeItem {
	
	boolean getState();

	void setState(FastTree fastTree, boolean b);

	FastTreeItem getParent();

	void setParent(FastTreeItem item);

	void setChildren(FastTreeItem[] children);
	
	FastTreeItem[] getChildren();
	
	void removeItems();

	Widget getWidget(FastTree fastTree, boolean b);

	Command getSelectCommand();

	MenuBar createPopupMenu();

}
