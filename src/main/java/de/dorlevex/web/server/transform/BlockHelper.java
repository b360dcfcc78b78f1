/*
 * Computes sizes of a result tree and stretches block widths to fit. getHeight and getWidth
 * recurse through MultipleresultType, BlockType, ResultType and RtextType, stacking children with
 * SPACING in vertical blocks (height) and horizontal blocks (width), and taking the largest child
 * otherwise. Padding and border are added when a block has a format. adjustBlockWidths takes the
 * width of the first exported top-level block and, when alignBlocks is set, pushes it down the
 * tree, writing block widths and rescaling table columns and text heights in place. Later getWidth
 * calls therefore see the adjusted values.
 */
package de.dorlevex.web.server.transform;

import de.dorlevex.util.StringHelper;
import de.dorlevex.util.graphics.TextSizeDetector;
import de.dorlevex.xml.data.result.BlockType;
import de.dorlevex.xml.data.result.ColumnInfoType;
import de.dorlevex.xml.data.result.MultipleresultType;
import de.dorlevex.xml.data.result.ResultType;
import de.dorlevex.xml.data.result.RtextType;

/**
 * Block hilfsmethoden.
 */
public class BlockHelper {

    /**
     * Gap between stacked children: it adds to height in vertical blocks and to width in
     * horizontal ones. adjustBlockWidths also treats a first-block width of up to this value as
     * empty.
     */
    private static final int SPACING = 10;

    /**
     * Bestimmt die Hoehe eines Bloecks.
     * 
     * @param o {@link BlockType} Block.
     * 
     * @return int Hoehe.
     */
    public static int getHeight(Object o) {
        if(o instanceof MultipleresultType) {
            MultipleresultType result = (MultipleresultType)o;
            int height = 0;
            for(Object subContent : result.getContent()) {
                height += getHeight(subContent);
            }
            return height;
        } else if(o instanceof BlockType) {
            BlockType block = (BlockType)o;
            if(!block.export)
                return 0;
            // An explicit height is used unless the block is a table, and title height is added on
            // both paths. Example: height "200" with a title and titleHeight 20 gives 220.
            if(block.height != null && !"table".equals(block.format)) {
                int height = Integer.parseInt(block.height);
                if(block.title != null)
                    height += block.titleHeight;
                return height;
            }
            boolean isVertical = "vertical".equalsIgnoreCase(block.format);
            int height = 0;
            for(Object subContent : block.getContent()) {
                int subHeight = getHeight(subContent);
                if(isVertical) {
                    // The gap is added only after something with height: vertical children of 30
                    // and 40 give 30 + 10 + 40 = 80, while a first child of height 0 adds no gap
                    // after it.
                    if(height > 0)
                        height += SPACING;
                    height += subHeight;
                } else {
                    height = Math.max(height, subHeight);
                }
            }
            // Padding and border count only for blocks with a format; with default padding and no
            // border this adds 2.
            if(block.format != null) {
                height += getPaddingAndBorder(block);
            }
            if(block.title != null)
                height += block.titleHeight;
            return height;
        } else if(o instanceof ResultType) {
            ResultType result = (ResultType)o;
            return result.height;
        } else if(o instanceof RtextType) {
            RtextType result = (RtextType)o;
            return result.height;
        }
        return 0;
    }

    /**
     * Bestimmt die Breite eines Bloecks.
     * 
     * @param o {@link BlockType} Block.
     * 
     * @return int Breite.
     */
    public static int getWidth(Object o) {
        if(o instanceof MultipleresultType) {
            MultipleresultType result = (MultipleresultType)o;
            int width = 0;
            for(Object subContent : result.getContent()) {
                width = Math.max(width, getWidth(subContent));
            }
            return width;
        } else if(o instanceof BlockType) {
            BlockType block = (BlockType)o;
            if(!block.export)
                return 0;
            // Tables and blocks without an explicit width are measured from their content; the
            // title does not affect width.
            if("table".equals(block.format) || block.width == null) {
                boolean isHorizonzal = "horizontal".equalsIgnoreCase(block.format);
                int width = 0;
                for(Object subContent : block.getContent()) {
                    int subWidth = getWidth(subContent);
                    if(isHorizonzal) {
                        if(width > 0)
                            width += SPACING;
                        width += subWidth;
                    } else {
                        width = Math.max(width, subWidth);
                    }
                }
                if(block.format != null) {
                    width += getPaddingAndBorder(block);
                }
                return width;
            } else {
                // setOuterWidth writes this field, so after adjustment the adjusted width is
                // returned here.
                return Integer.parseInt(block.width);
            }
        } else if(o instanceof ResultType) {
            ResultType result = (ResultType)o;
            return result.width;
        } else if(o instanceof RtextType) {
            RtextType result = (RtextType)o;
            return result.width;
        }
        return 0;
    }

    /**
     * Padding is counted on both sides and a border adds 1 per side. Example: padding "3" with a
     * border gives 2 * 3 + 2 = 8; no padding and no border gives 2 * DEFAULT_PADDING = 2.
     */
    private static int getPaddingAndBorder(BlockType block) {
        int size = 0;
        int padding = Constants.DEFAULT_PADDING;
        if(block.padding != null)
            padding = Integer.parseInt(block.padding);
        size += 2 * padding;
        if(block.border != null) {
            size += 2;
        }
        return size;
    }

    private static void setOuterWidth(BlockType block, int width) {
        block.width = Integer.toString(width);
    }

    /**
     * Subtracts padding and border whether or not the block has a format.
     */
    public static int getInnerWidth(BlockType block) {
        return getWidth(block) - getPaddingAndBorder(block);
    }

    /**
     * Also removes the title height, leaving the area for content; ChartHelper uses this as the
     * chart height.
     */
    public static int getInnerHeight(BlockType block) {
        int height = getHeight(block) - getPaddingAndBorder(block);
        if(block.title != null)
            height -= block.titleHeight;
        return height;
    }

    /**
     * Counts only direct children that are exported blocks; the result is the divisor when spare
     * width is shared out.
     */
    private static int countBlocks(BlockType block) {
        int count = 0;
        for(Object o : block.getContent()) {
            if(o instanceof BlockType) {
                BlockType subType = (BlockType)o;
                if(subType.export)
                    count++;
            }
        }
        return count;
    }

    /**
     * Passt die Breiten der einzelnen Bloecke an.
     * 
     * @param result {@link MultipleresultType} Ergebnis.
     */
    public static void adjustBlockWidths(MultipleresultType result) {
        for(Object o : result.getContent()) {
            if(!(o instanceof BlockType))
                continue;

            BlockType firstBlock = (BlockType)o;
            if(!firstBlock.export)
                continue;

            int width = getWidth(firstBlock);
            if(width <= SPACING)
                width = 400;

            result.width = width;
            if(result.alignBlocks) {
                adjustBlockWidths(firstBlock, width);
            }
            break;
        }
    }

    /**
     * Sets the block's outer width, resizes its direct tables and texts to the inner width, then
     * gives each child block its share.
     */
    private static void adjustBlockWidths(BlockType block, int outerWidth) {
        int paddingAndBorder = block.format != null ? getPaddingAndBorder(block) : 0;
        int originalWidth = getWidth(block) - paddingAndBorder;
        int innerWidth = outerWidth - paddingAndBorder;
        setOuterWidth(block, outerWidth);
        setResultWidth(block, innerWidth);
        if("horizontal".equalsIgnoreCase(block.format)) {
            int blockCount = countBlocks(block);
            // Spare width is split evenly among the exported sub-blocks. Example: inner 300,
            // content 240 and two sub-blocks give 30 each, so widths 100 and 130 become 130 and
            // 160; the cast below drops fractions.
            double extraWidth = (double)(innerWidth - originalWidth) / blockCount;
            for(Object o2 : block.getContent()) {
                if(o2 instanceof BlockType) {
                    BlockType subBlock = (BlockType)o2;
                    double width = getWidth(subBlock) + extraWidth;
                    adjustBlockWidths(subBlock, (int)width);
                }
            }
        } else {
            for(Object o2 : block.getContent()) {
                if(o2 instanceof BlockType) {
                    BlockType subBlock = (BlockType)o2;
                    if(!subBlock.export)
                        continue;
                    // In vertical or unformatted blocks every exported child takes the full inner
                    // width.
                    adjustBlockWidths(subBlock, innerWidth);
                }
            }
        }
    }

    /**
     * Tables are only widened, never narrowed, and only when they have column infos. Visible
     * columns keep their share of the old total, and the pixels lost to truncation go to the first
     * column. Example: width 301 with visible columns 100 and 50 gives 200 and 100, and the rest
     * of 1 makes the first 201.
     */
    private static void setResultWidth(BlockType block, double width) {
        for(Object o : block.getContent()) {
            if(o instanceof ResultType) {
                ResultType result = (ResultType)o;
                if(result.getColumnInfos() == null || width < result.width)
                    continue;
                result.width = (int)width;
                double oldWidth = 0.0;
                for(ColumnInfoType info : result.getColumnInfos()) {
                    if(!info.hidden)
                        oldWidth += info.width;
                }
                double rest = width;
                for(ColumnInfoType info : result.getColumnInfos()) {
                    if(!info.hidden) {
                        double p = info.width / oldWidth;
                        info.width = (int)(width * p);
                        rest -= info.width;
                    }
                }
                if(!result.getColumnInfos().isEmpty()) {
                    // Die erste Spalte bekommt den Rest.
                    ColumnInfoType info = result.getColumnInfos().get(0);
                    info.width += rest;
                }
            } else if(o instanceof RtextType) {
                // The text height is added to the value already held, one line measurement at a
                // time.
                RtextType result = (RtextType)o;
                result.width = (int)width;
                String text = "";
                if(result.value != null) {
                    text = result.value;
                }
                String fontName = Constants.DEFAULT_FONTNAME;
                if(result.font != null) {
                    fontName = result.font;
                }
                int fontSize = Constants.DEFAULT_FONTSIZE;
                if(result.fontSize != null) {
                    fontSize = Integer.parseInt(result.fontSize);
                }
                // Each newline-separated line is measured on its own at the new width, with Arial
                // 11 when no font is set, and counts its wrapped lines.
                String[] lines = StringHelper.splitString(text, "\n");
                for(String line : lines) {
                    TextSizeDetector d = new TextSizeDetector(line, fontName, fontSize, false, false, (int)width);
                    result.height += (d.getHeight() * d.getLines());
                }
            }
        }
    }
}
