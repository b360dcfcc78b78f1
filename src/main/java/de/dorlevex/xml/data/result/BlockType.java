/*
 * Carries one block of a report result. It holds its look and layout as public fields, an error
 * message, its selector bar in selector, and an ordered child list reached through getContent. It
 * is both MultipleresultTypeContent and BlockTypeContent, so it can sit below the result root or
 * inside another block, which lets blocks nest.
 */
package de.dorlevex.xml.data.result;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A result block: the evaluated block attributes, its selectors and its content.
 */
public class BlockType implements Serializable, IsSerializable, MultipleresultTypeContent, BlockTypeContent {
	public String blockId;
	public String model;
	public String source;
	public String sourceId;
	public String format;
	public String title;
	public String titleAlign;
	public String exportTitle;
	public String color;
	public String background;
	public String font;
	public String fontSize;
	public String fontWeight;
	public String border;
	public String padding;
	public String width;
	public String height;
	public String refreshTime;
	public String animationDelay;
	public String queryString;
	public String errorMessage;
	public boolean keepTogether;
	public boolean export;
	public boolean pagebreak;
	public boolean collapse;
	public boolean submitToParent;
	public boolean enableFullscreen;
	/**
	 * These sizes are plain ints and start at 0, unlike the string width and height.
	 */
	public int titleHeight;
	public int titleWidth;
	public int errorMessageWidth;
	public int errorMessageHeight;
	public RselectsType selector;
	private List<BlockTypeContent> content = new ArrayList<BlockTypeContent>();

	public List<BlockTypeContent> getContent() {
		return content;
	}
}
