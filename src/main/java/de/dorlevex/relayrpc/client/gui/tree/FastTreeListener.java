/*
 * Callbacks FastTree calls on selection and on double-click.
 */
package de.dorlevex.relayrpc.client.gui.tree;

public interface FastTreeListener {
	
	void onTreeItemSelected(FastTreeItem fastTreeItem);
	void onTreeItemDblClicked(FastTreeItem fastTreeItem);

}
