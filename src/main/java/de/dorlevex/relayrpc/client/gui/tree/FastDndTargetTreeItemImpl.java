/*
 * Gives tree items a label that is both a drag source and a drop target. While the label is
 * attached it is registered with DndController, and it is removed again on detach. Its accept and
 * onDrop calls go to the enclosing item, so a subclass decides what it takes by overriding those
 * two methods.
 */
package de.dorlevex.relayrpc.client.gui.tree;

import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.Widget;

import de.dorlevex.relayrpc.client.gui.dnd.DndBorderHelper;
import de.dorlevex.relayrpc.client.gui.dnd.DndController;
import de.dorlevex.relayrpc.client.gui.dnd.DndSource;
import de.dorlevex.relayrpc.client.gui.dnd.DndTarget;

/** Tree item whose label is both a drag source and a drop target.
 */
public abstract class FastDndTargetTreeItemImpl extends FastDndTreeItemImpl {
	
	public class DndTargetLabel extends DndLabel implements DndTarget {
		public DndTargetLabel(final ImageResource icon, final String label) {
			super(icon, label);
		}
		
		@Override
		protected void onAttach() {
			super.onAttach();
			// The label registers after super.onAttach and unregisters on detach, so once a
			// re-render replaces the label, the old one stops getting drop callbacks.
			DndController.add(this);
		}
		
		@Override
		protected void onDetach() {
			super.onDetach();
			DndController.remove(this);
		}

		protected String buildHTML(final Object data) {
			// NOP
			return null;
		}

		@Override
		public boolean accept(final Object data, final int position, final int clientX, final int clientY) {
			// The call goes to the outer item's accept, which returns false unless a subclass
			// overrides it.
			return FastDndTargetTreeItemImpl.this.accept(data, position, clientX, clientY);
		}

		@Override
		public boolean supportsPosition() {
			return false;
		}

		@Override
		public void highlight(final int position, final int clientX, final int clientY) {
			// The label is highlighted at the position it was given, even though supportsPosition
			// reports false.
			DndBorderHelper.highlight(this, position);
		}

		@Override
		public void onDrop(final DndSource source, final Object data, final int position, final boolean move, final int clientX, final int clientY) {
			FastDndTargetTreeItemImpl.this.onDrop(source, data, position, move, clientX, clientY);
		}
	}
	
	public FastDndTargetTreeItemImpl(final Object userObject) {
		super(userObject);
	}
	
	@Override
	public Widget createWidget(final FastTree tree) {
		final DndTargetLabel iconLabel = new DndTargetLabel(getIcon(), getName());
		// Only items that carry drag data get the dragdrop-source style; apart from the label
		// class, this matches the parent createWidget.
		if (getDndData() != null) {
			iconLabel.addStyleName("dragdrop-source");
		}
		return iconLabel;
	}

}
