/*
 * Renders one result as a table through a shared Aspose DocumentBuilder. Each visible series
 * becomes a row, and each value in a visible column becomes a cell. Per-cell styling is looked up
 * in StyleHelper by the value's style id, and pixel lengths are scaled by pxfactor. Spans become
 * Aspose cell merges, and isHSpanned and isVSpanned walk back from a spanned cell to the cell that
 * opened the span. A cell holds an image, a rotated text box or lines of text.
 */
package de.dorlevex.web.server.transform;

import com.aspose.words.Border;
import com.aspose.words.BorderCollection;
import com.aspose.words.BreakType;
import com.aspose.words.Cell;
import com.aspose.words.CellFormat;
import com.aspose.words.CellMerge;
import com.aspose.words.CellVerticalAlignment;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.Font;
import com.aspose.words.LayoutFlow;
import com.aspose.words.LineStyle;
import com.aspose.words.Paragraph;
import com.aspose.words.ParagraphAlignment;
import com.aspose.words.ParagraphFormat;
import com.aspose.words.PreferredWidth;
import com.aspose.words.RowFormat;
import com.aspose.words.Run;
import com.aspose.words.Shape;
import com.aspose.words.ShapeType;

import de.dorlevex.util.StringHelper;
import de.dorlevex.util.URLHelper;
import de.dorlevex.util.color.ColorHelper;
import de.dorlevex.util.graphics.TextSizeDetector;
import de.dorlevex.xml.data.result.ResultType;
import de.dorlevex.xml.data.result.SeriesType;
import de.dorlevex.xml.data.result.ValueType;

import java.awt.Color;
import java.awt.Dimension;

public class DocTableTransformer {

	private DocumentBuilder builder;

	private String baseUrl;

	public DocTableTransformer(DocumentBuilder builder, String baseUrl) {
		this.builder=builder;
		this.baseUrl=baseUrl;
	}

	public void buildTable(ResultType result, double pxfactor, boolean keepTogether)
			throws Exception {

		builder.startTable();
		StyleHelper styleHelper=new StyleHelper(result);
		// y and x start at -1 and advance before any skip, so they always match the position in
		// getSeries and getValues; the span checks and the column infos rely on that.
		int y=-1;
		for (SeriesType s : result.getSeries()) {
			y++;
			if (s.hidden) {
				continue;
			}
			int x=-1;
			for (ValueType v : s.getValues()) {
				x++;
				if (ResultHelper.isColumnHidden(result, x,0)) {
					continue;
				}
				String styleId=v.style;
				String align=styleHelper.get(styleId, "align");
				String valign=styleHelper.get(styleId, "valign");
				String font=styleHelper.get(styleId, "font");
				String size=styleHelper.get(styleId, "size");
				String weight=styleHelper.get(styleId, "weight");
				String color=styleHelper.get(styleId, "color");
				String background=styleHelper.get(styleId, "background");
				String leftBorderColor=styleHelper.get(styleId, "leftborder");
				String rightBorderColor=styleHelper.get(styleId, "rightborder");
				String topBorderColor=styleHelper.get(styleId, "topborder");
				String bottomBorderColor=styleHelper.get(styleId, "bottomborder");
				String leftPadding=styleHelper.get(styleId, "leftpadding");
				String rightPadding=styleHelper.get(styleId, "rightpadding");
				String topPadding=styleHelper.get(styleId, "toppadding");
				String bottomPadding=styleHelper.get(styleId, "bottompadding");
				double fontSize=Constants.DEFAULT_FONTSIZE;
				if (size!=null) {
					fontSize=Double.parseDouble(size);
				}
				// Without an explicit weight, header series and header values are bold; with one,
				// only "bold" in any case makes the text bold.
				boolean isBold=false;
				if (weight==null) {
					if (v.header || s.header) {
						isBold=true;
					}
				} else {
					isBold="bold".equalsIgnoreCase(weight);
				}
				// Default alignment is center for series headers, left for value headers and right
				// for all other cells.
				if (s.header) {
					if (align==null) align="center";
					if (weight==null) weight="bold";
				} else if (v.header) {
					if (align==null) align="left";
					if (weight==null) weight="bold";
				} else {
					if (align==null) align="right";
				}
				Cell cell=builder.insertCell();
				RowFormat rf = builder.getRowFormat();
				// Cleared so that settings from earlier rows don't carry into this one; the height
				// is the series height scaled by pxfactor.
				rf.clearFormatting();
				rf.setHeight(s.height*pxfactor);
				rf.setHeightRule(1);
				if (s.header) {
					rf.setHeadingFormat(true);
				} else {
					rf.setHeadingFormat(false);
				}
				CellFormat cf = cell.getCellFormat();
				cf.clearFormatting();
				// The width comes from the column infos at the unfiltered index x; for example,
				// width 80 with pxfactor 0.75 gives 60 points.
				int width=result.getColumnInfos().get(x).width;
				cf.setWidth(width*pxfactor);
				cf.setPreferredWidth(PreferredWidth.fromPoints(width*pxfactor));
				cf.getShading().setBackgroundPatternColor(ColorHelper.decodeColor(background,Color.WHITE));
				setFont(builder.getFont(), pxfactor, font, fontSize, isBold, color);
				Paragraph p = builder.getCurrentParagraph();
				ParagraphFormat pf = p.getParagraphFormat();
				// Reset to the first document style with zero spacing and indents, so that the
				// cell paragraph inherits nothing from earlier text.
				pf.clearFormatting();
				pf.setStyle(builder.getDocument().getStyles().get(0));
				pf.setSpaceAfter(0);
				pf.setSpaceBefore(0);
				pf.setLeftIndent(0);
				pf.setFirstLineIndent(0);
				pf.setRightIndent(0);
				pf.setKeepTogether(true);
				pf.setKeepWithNext(keepTogether);
				// A positive colspan opens a horizontal merge; a spanned cell joins the previous
				// cell only if an earlier cell in the row spans far enough to reach it.
				if ((v.colspan!=null)&&(Integer.parseInt(v.colspan)>0)) {
					cf.setHorizontalMerge(CellMerge.FIRST);
				} else if (v.spanned && isHSpanned(result, x, y)) {
					cf.setHorizontalMerge(CellMerge.PREVIOUS);
				} else {
					cf.setHorizontalMerge(CellMerge.NONE);
				}
				if ((v.rowspan!=null)&&(Integer.parseInt(v.rowspan)>0)) {
					cf.setVerticalMerge(CellMerge.FIRST);
				} else if (v.spanned && isVSpanned(result, x, y)) {
					cf.setVerticalMerge(CellMerge.PREVIOUS);
				} else {
					cf.setVerticalMerge(CellMerge.NONE);
				}
				// Merge flags are set before this check, so hidden cells still take part in
				// merging but get no alignment, borders, padding or content.
				if (v.hidden) {
					continue;
				}
				int hAlignment=ParagraphAlignment.RIGHT;
				if (align!=null) {
					if ("left".equalsIgnoreCase(align)) {
						hAlignment=ParagraphAlignment.LEFT;
					} else if ("center".equalsIgnoreCase(align)) {
						hAlignment=ParagraphAlignment.CENTER;
					} else if ("right".equalsIgnoreCase(align)) {
						hAlignment=ParagraphAlignment.RIGHT;
					}
				}
				pf.setAlignment(hAlignment);
				// Both middle and center give vertical centring; a missing or unknown value stays
				// top.
				int vAlignment=CellVerticalAlignment.TOP;
				if ("top".equalsIgnoreCase(valign)) {
					vAlignment=CellVerticalAlignment.TOP;
				} else if ("middle".equalsIgnoreCase(valign)) {
					vAlignment=CellVerticalAlignment.CENTER;
				} else if ("center".equalsIgnoreCase(valign)) {
					vAlignment=CellVerticalAlignment.CENTER;
				} else if ("bottom".equalsIgnoreCase(valign)) {
					vAlignment=CellVerticalAlignment.BOTTOM;
				}
				cf.setVerticalAlignment(vAlignment);
				BorderCollection borders=cf.getBorders();
				setBorder(leftBorderColor, borders.getLeft(),pxfactor);
				setBorder(rightBorderColor, borders.getRight(),pxfactor);
				setBorder(topBorderColor, borders.getTop(),pxfactor);
				setBorder(bottomBorderColor, borders.getBottom(),pxfactor);
				// Padding defaults to 1 pixel. Style padding is ignored on the left and right of
				// any cell with a colspan, and on the top and bottom of any cell with a rowspan.
				double lPadding=1f;
				double rPadding=1f;
				double tPadding=1f;
				double bPadding=1f;
				if (v.colspan==null) {
					if (leftPadding!=null) {
						lPadding=Double.parseDouble(leftPadding);
					}
					if (rightPadding!=null) {
						rPadding=Double.parseDouble(rightPadding);
					}
				}
				if (v.rowspan==null) {
					if (topPadding!=null) {
						tPadding=Double.parseDouble(topPadding);
					}
					if (bottomPadding!=null) {
						bPadding=Double.parseDouble(bottomPadding);
					}
				}
				cf.setLeftPadding(lPadding*pxfactor);
				cf.setRightPadding(rPadding*pxfactor);
				cf.setTopPadding(tPadding*pxfactor);
				cf.setBottomPadding(bPadding*pxfactor);
				// The display text wins over the raw value; when both are null, the cell stays
				// empty.
				String text=v.display;
				if (text==null) {
					text=v.raw;
				}
				if (text!=null) {
					// Text ending in .gif, .jpg or .png, in any case, is treated as an image URL
					// resolved against baseUrl. The image is sized from its own dimensions when
					// they can be read, and if inserting it throws, the URL is written as text.
					if (text.toLowerCase().endsWith(".gif")||
						text.toLowerCase().endsWith(".jpg")||
						text.toLowerCase().endsWith(".png")) {
						String url=URLHelper.encodeLinkWithBase(text, baseUrl);
						try {
							Shape shape=builder.insertImage(url);
							Dimension d=URLHelper.imageWidth(url);
							if (d!=null) {
								shape.setWidth(d.getWidth()*pxfactor);
								shape.setHeight(d.getHeight()*pxfactor);
							}
						} catch (Exception e) {
							builder.write(url);
						}
						continue;
					}					
					if (v.rotate) {
						if (v.colspan!=null) {
							int span=Integer.parseInt(v.colspan);
							// The width grows to cover the spanned columns; for example, colspan 3
							// at x=2 adds the widths of columns 3 and 4.
							for (int spanIndex=x+1;spanIndex<x+span;spanIndex++) {
								width+=result.getColumnInfos().get(spanIndex).width;
							}
						}
						Shape shape=new Shape(builder.getDocument(),ShapeType.TEXT_BOX);
						p.appendChild(shape);
						// The measured text height becomes the box width because the text runs
						// bottom to top; centring in a 100-wide cell with height 20 puts the box
						// at (100-20)/2 = 40 before scaling.
						TextSizeDetector d=new TextSizeDetector(text, font, (int)fontSize, isBold, false, 0);
						double height=d.getHeight();
						double left=0;
						if (align!=null) {
							if ("left".equalsIgnoreCase(align)) {
								left=0;
							} else if ("center".equalsIgnoreCase(align)) {
								left=(width-height)/2;
							} else if ("right".equalsIgnoreCase(align)) {
								left=width-height;
							}
						}
						shape.setTop(0);
						shape.setLeft(left*pxfactor);
						shape.setHeight(s.height*pxfactor-2);
						shape.setWidth(height*pxfactor);
						shape.setStroked(false);
						shape.getTextBox().setLayoutFlow(LayoutFlow.BOTTOM_TO_TOP);
						shape.getTextBox().setInternalMarginTop(0);
						shape.getTextBox().setInternalMarginBottom(0);
						shape.getTextBox().setInternalMarginLeft(0);
						shape.getTextBox().setInternalMarginRight(0);
						shape.getTextBox().setFitShapeToText(true);
						Paragraph textParagraph=new Paragraph(builder.getDocument());
						shape.appendChild(textParagraph);
						Run r=new Run(builder.getDocument(),text);
						setFont(r.getFont(), pxfactor, font, fontSize, isBold, color);
						textParagraph.appendChild(r);
						continue;
					}
					// The pieces of the split text are joined by line breaks, so multi-line text
					// stays in a single paragraph of the cell.
					String[] lines=StringHelper.splitString(text, "\\n");
					boolean isFirst=true;
					for (String line : lines) {
						if (!isFirst) {
							builder.insertBreak(BreakType.LINE_BREAK);
						}
						isFirst=false;
						builder.write(line);
					}
				}
			}
			builder.endRow();
		}
		builder.endTable();
	}

	/**
	 * Sets the colour (black by default), the font name (Arial by default), bold, and a size
	 * scaled by pxfactor; both plain text and rotated runs use it.
	 */
	private void setFont(Font font, double pxfactor, String fontName, double fontSize, boolean isBold, String color) {
		font.setColor(ColorHelper.decodeColor(color,Color.BLACK));
		if (fontName==null) {
			fontName="Arial";
		}
		font.setName(fontName);
		font.setSize(fontSize*pxfactor);
		font.setBold(isBold);
	}

	/**
	 * Walks up from (x, y) while cells are spanned, counting the steps, and checks that the first
	 * unspanned cell has a rowspan of at least that count. Example: with rowspan 2 at y=3,
	 * starting from y=5 gives count 2, and 2>=2 is true. Passing row 0, or reaching a cell without
	 * a rowspan, gives false.
	 */
	private boolean isVSpanned(ResultType r, int x, int y) {
		ValueType v=getValue(r, x, y);
		int minSpan=0;
		while ((v!=null)&&(v.spanned)) {
			minSpan++;
			v=getValue(r, x, y-minSpan);
		}
		if (v==null) {
			return false;
		}
		if (v.rowspan==null) {
			return false;
		}
		if (Integer.parseInt(v.rowspan)>=minSpan) {
			return true;
		}
		return false;
	}

	/**
	 * Negative coordinates return null, which stops the span walks at the table's top or left
	 * edge.
	 */
	private ValueType getValue(ResultType r, int x, int y) {
		if (x<0) {
			return null;
		}
		if (y<0) {
			return null;
		}
		SeriesType s=r.getSeries().get(y);
		return s.getValues().get(x);
	}

	/**
	 * Performs the same walk as isVSpanned, but leftward along row y, and checks the colspan of
	 * the first unspanned cell.
	 */
	private boolean isHSpanned(ResultType r, int x, int y) {
		ValueType v=getValue(r, x, y);
		int minSpan=0;
		while ((v!=null)&&(v.spanned)) {
			minSpan++;
			v=getValue(r, x-minSpan, y);
		}
		if (v==null) {
			return false;
		}
		if (v.colspan==null) {
			return false;
		}
		if (Integer.parseInt(v.colspan)>=minSpan) {
			return true;
		}
		return false;
	}

	/**
	 * A null colour removes the border; otherwise a single line is drawn with a width of pxfactor,
	 * capped at 1.
	 */
	private void setBorder(String color, Border border, double pxfactor) {
		if (color!=null) {
			border.setColor(ColorHelper.decodeColor(color,Color.BLACK));
			border.setLineWidth(Math.min(1, pxfactor));
			border.setLineStyle(LineStyle.SINGLE);
		} else {
			border.setLineStyle(LineStyle.NONE);
		}
	}
}
