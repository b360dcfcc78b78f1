/*
 * Holds the settings of a query document as plain strings and its root content list in document
 * order. The class has no setters. getContent returns the live list, which QueryConverter edits in
 * place: it removes the children it moves and inserts a new block at index 0. QueryConverter
 * leaves the document unconverted whenever findTopBlock finds a BlockType in that list.
 */
package de.dorlevex.xml.data.query;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Root of a query document (.query): report settings and the top block.
 */
public class MultiplequeryType implements Serializable, IsSerializable {
	private String model;
	private String name;
	private String title;
	private String author;
	private String filter;
	private String titleFont;
	private String titleFontsize;
	/**
	 * Flags such as showTitle, alignBlocks, fitToScreen and the enable…Export settings are strings
	 * here, while MultipleresultType holds its counterparts as booleans.
	 */
	private String showTitle;
	private String alignBlocks;
	private String adjustBlocksizes;
	private String fitToScreen;
	private String refreshTime;
	private String exportTemplate;
	private String exportLayout;
	private String exportSelectors;
	private String enablePDFExport;
	private String enableDOCExport;
	private String enableCSVExport;
	private String enableXLSExport;
	private String enableXMLExport;
	private String externalTransformator;
	private String externalTransformatorName;
	/**
	 * If reading leaves this field null, XMLHelper.unmarshal replaces it with an empty ArrayList,
	 * so callers may iterate it without a null check.
	 */
	private List<MultipleQueryContent> content = new ArrayList<MultipleQueryContent>();

	public String getModel() {
		return model;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public String getAuthor() {
		return author;
	}

	public String getFilter() {
		return filter;
	}

	public String getTitleFont() {
		return titleFont;
	}

	public String getTitleFontsize() {
		return titleFontsize;
	}

	public String getShowTitle() {
		return showTitle;
	}

	public String getAlignBlocks() {
		return alignBlocks;
	}

	public String getAdjustBlocksizes() {
		return adjustBlocksizes;
	}

	public String getFitToScreen() {
		return fitToScreen;
	}

	public String getRefreshTime() {
		return refreshTime;
	}

	public String getExportTemplate() {
		return exportTemplate;
	}

	public String getExportLayout() {
		return exportLayout;
	}

	public String getExportSelectors() {
		return exportSelectors;
	}

	public String getEnablePDFExport() {
		return enablePDFExport;
	}

	public String getEnableDOCExport() {
		return enableDOCExport;
	}

	public String getEnableCSVExport() {
		return enableCSVExport;
	}

	public String getEnableXLSExport() {
		return enableXLSExport;
	}

	public String getEnableXMLExport() {
		return enableXMLExport;
	}

	public String getExternalTransformator() {
		return externalTransformator;
	}

	public String getExternalTransformatorName() {
		return externalTransformatorName;
	}

	public List<MultipleQueryContent> getContent() {
		return content;
	}

	/**
	 * @return the first block of the content, or null
	 */
	public BlockType findTopBlock() {
		// With several blocks at root level only the earliest one is returned, and an empty list
		// gives null.
		for (MultipleQueryContent o : content) {
			if (o instanceof BlockType) {
				return (BlockType) o;
			}
		}
		return null;
	}
}
