/*
 * Carries a group of RselectType entries with its look and popup settings. As a BasicRselectType
 * it can sit beside single selects in RselectsType.content.
 */
package de.dorlevex.xml.data.result;

import java.util.ArrayList;
import java.util.List;

/**
 * An evaluated select group.
 */
public class RselectgroupType extends BasicRselectType {
	public String title;
	public String width;
	public String height;
	public String border;
	public String background;
	public String popupButtonWidth;
	public String showPopupIcon;
	public boolean popup;
	public boolean visible;
	public int titleWidth;
	public int titleHeight;
	public ArrayList<RselectType> selects = new ArrayList<RselectType>();

	public List<RselectType> getSelects() {
		return selects;
	}
}
