/*
 * Holds a titled group of SelectType entries from the query document, with its size, border and
 * background as strings and a popup switch. Like SelectType it is only MultipleQueryContent, so
 * QueryConverter does not move it into a block.
 */
package de.dorlevex.xml.data.query;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A group of selects, shown inline or as a popup.
 */
public class SelectgroupType implements Serializable, IsSerializable, MultipleQueryContent {
	private String title;
	private String visible;
	private String width;
	private String height;
	private String border;
	private String background;
	private String popupButtonWidth;
	private String showPopupIcon;
	private boolean popup;
	/**
	 * getSelects returns this live list in document order.
	 */
	private List<SelectType> selects = new ArrayList<SelectType>();

	public String getTitle() {
		return title;
	}

	public String getVisible() {
		return visible;
	}

	public String getWidth() {
		return width;
	}

	public String getHeight() {
		return height;
	}

	public String getBorder() {
		return border;
	}

	public String getBackground() {
		return background;
	}

	public String getPopupButtonWidth() {
		return popupButtonWidth;
	}

	public String getShowPopupIcon() {
		return showPopupIcon;
	}

	public boolean isPopup() {
		return popup;
	}

	public List<SelectType> getSelects() {
		return selects;
	}
}
