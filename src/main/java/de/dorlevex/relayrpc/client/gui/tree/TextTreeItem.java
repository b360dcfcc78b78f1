/*
 * Leaf item whose label is its string user object, shown with no icon.
 */
package de.dorlevex.relayrpc.client.gui.tree;

import com.google.gwt.resources.client.ImageResource;

/** Tree node with a text value.
 */
public class TextTreeItem extends FastTreeItemImpl {

	public TextTreeItem(final String text) {
		super(text);
		// An empty child array makes FastTree draw it as a leaf with no expander.
		setChildren(new FastTreeItem[0]);
	}
	
	@Override
	protected ImageResource getIcon() {
		return null;
	}

	@Override
	protected String getName() {
		return (String)getUserObject();
	}

}
