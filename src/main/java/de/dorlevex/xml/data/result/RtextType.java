/*
 * Carries one text of a result block: its value, font and colour settings, text indent, a
 * newsticker setting, and a pixel size as ints.
 */
package de.dorlevex.xml.data.result;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * A result text (an evaluated comment).
 */
public class RtextType implements Serializable, IsSerializable, BlockTypeContent {
	public String value;
	public String color;
	public String font;
	public String fontSize;
	public String fontWeight;
	public String textIndent;
	public String newsticker;
	public int width;
	public int height;
}
