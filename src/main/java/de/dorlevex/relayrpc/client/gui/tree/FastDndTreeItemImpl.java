/*
 * Gives tree items a label widget that acts as a drag source, and each DndSource callback on the
 * label calls an overridable hook on the item. By default an item has no drag data, allows move
 * and copy, accepts no drops and does nothing on drop. A subclass therefore takes part in drag and
 * drop by overriding getDndData, accept and onDrop.
 */
package de.dorlevex.relayrpc.client.gui.tree;

import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.Widget;

import de.dorlevex.relayrpc.client.gui.IconLabel;
import de.dorlevex.relayrpc.client.gui.dnd.DndSource;
import de.dorlevex.relayrpc.client.gui.dnd.DndTarget;

public abstract class FastDndTreeItemImpl extends FastTreeItemImpl {
	
	public class DndLabel extends IconLabel implements DndSource {
		
		public DndLabel(final ImageResource icon, final String label) {
			super(icon, label);
		}

		@Override
		public Object getData() {
			return getDndData();
		}

		@Override
		public int getModes() {
			return getDndModes();
		}

		@Override
		public void onBeforeDrop(final boolean copyMode, final DndTarget targetItem) {
			// Only the copy flag reaches the item hook; the target passed to the label is not
			// passed on.
			onBeforeDndDrop(copyMode);
		}

		@Override
		public void onAfterDrop(final boolean copyMode) {
			onAfterDndDrop(copyMode);
		}
	}
	
	public FastDndTreeItemImpl(final Object userObject) {
		super(userObject);
	}
	
	@Override
	public Widget createWidget(final FastTree tree) {
		// getWidget calls this, so FastTree builds a fresh label whenever it renders with refresh
		// set.
		final DndLabel iconLabel = new DndLabel(getIcon(), getName());
		if (getDndData() != null) {
			iconLabel.addStyleName("dragdrop-source");
		}
		return iconLabel;
	}
	
	/**
	 * Null means the item cannot be dragged, and createWidget then leaves off the source style.
	 */
	public Object getDndData() {
		return null;
	}
	
	public int getDndModes() {
		return DndSource.MODE_MOVE_AND_COPY;
	}
	
	public boolean accept(final Object data, @SuppressWarnings("unused") final int position, @SuppressWarnings("unused") final int clientX, @SuppressWarnings("unused") final int clientY) {
		return false;
	}
	
	public void onDrop(@SuppressWarnings("unused") final DndSource source, @SuppressWarnings("unused") final Object data,
			@SuppressWarnings("unused") final int position, @SuppressWarnings("unused") final boolean move,
			@SuppressWarnings("unused") final int clientX, @SuppressWarnings("unused") final int clientY) {
		// NOP
	}

	public void onBeforeDndDrop(@SuppressWarnings("unused") final boolean copyMode) {
		// NOP
	}

	public void onAfterDndDrop(final boolean copyMode) {
		if (copyMode) {
			return;
		}
	}

}
