/*
 * Carries a whole report result: user and date, the title, header and footer, export settings as
 * public fields, and the ordered top-level list of blocks and selector bars. Only content is
 * private, and getContent returns that live list.
 */
package de.dorlevex.xml.data.result;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Root of a report result (.result): the evaluated report settings and the result blocks.
 */
public class MultipleresultType implements Serializable, IsSerializable {
	public String model;
	public String name;
	public String author;
	public String user;
	public String date;
	public String title;
	public String titleFont;
	public String titleFontsize;
	public String header;
	public String footer;
	public String contenttype;
	public String refreshTime;
	public String exportTemplate;
	public String externalTransformator;
	public String externalTransformatorName;
	/**
	 * The query's string flags appear here as booleans, so false stands for an unset flag as well
	 * as a disabled one.
	 */
	public boolean showTitle;
	public boolean alignBlocks;
	public boolean fitToScreen;
	public boolean adjustBlockSizes;
	public boolean enablePDFExport;
	public boolean enableDOCExport;
	public boolean enableCSVExport;
	public boolean enableXLSExport;
	public boolean enableXMLExport;
	public boolean exportSelectors;
	public boolean exportLayout;
	public int titleHeight;
	public int titleWidth;
	public int width;
	private List<MultipleresultTypeContent> content = new ArrayList<MultipleresultTypeContent>();

	public List<MultipleresultTypeContent> getContent() {
		return content;
	}
}
