/*
 * Turns one XML query header into parsed expressions once, at construction, so later cell and
 * header evaluation can look them up without parsing again. The constructor asks the model to
 * parse each attribute, passing the result type it must have and an error message, and lets any
 * IOlapException propagate. Ten structural settings (filter, row filter, iteration, grouping, sort
 * order, drilldown options) go into their own fields. Styling and link attributes go into one
 * array: the lower half holds the header's own attributes and the upper half the attributes
 * applied to its cells. Unset cell attributes are copied from an already constructed parent, so
 * parents must be built before their children.
 */
package de.dorlevex.queryprocessor.cell;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.xml.data.query.HeaderType;

/**
 * Collects the Expressions for the standard header-attributes
 */
public final class CompiledHeader {

	/**
	 * Number of supported Attributes, also the offset of the cell attributes
	 * in the expression array
	 */
	public final static int COUNT_ATTRIBUTES = 32;

	/**
	 * Collected matching attribute expressions value
	 */
	public final static int ATTRIBUTE_VALUE = 0;
	/**
	 * Every CELL_ constant is COUNT_ATTRIBUTES plus the matching header index, which puts it in
	 * the upper half of the expression array; for example CELL_ATTRIBUTE_VALUE = 32 + 0 = 32.
	 */
	public final static int CELL_ATTRIBUTE_VALUE = COUNT_ATTRIBUTES
			+ ATTRIBUTE_VALUE;

	/**
	 * Collected matching attribute expressions format
	 */
	public final static int ATTRIBUTE_FORMAT = 1;
	/**
	 * CELL_ATTRIBUTE_FORMAT = 32 + 1 = 33; the constructor fills only this cell slot from the
	 * format attribute, and it assigns nothing to the header slot 1.
	 */
	public final static int CELL_ATTRIBUTE_FORMAT = COUNT_ATTRIBUTES
			+ ATTRIBUTE_FORMAT;

	/**
	 * Collected matching attribute expressions link
	 */
	public final static int ATTRIBUTE_LINK = 2;
	public final static int CELL_ATTRIBUTE_LINK = COUNT_ATTRIBUTES
			+ ATTRIBUTE_LINK;

	/**
	 * Collected matching attribute expressions link keys
	 */
	public final static int ATTRIBUTE_LINKKEYS = 3;
	public final static int CELL_ATTRIBUTE_LINKKEYS = COUNT_ATTRIBUTES
			+ ATTRIBUTE_LINKKEYS;

	/**
	 * Collected matching attribute expressions link name
	 */
	public final static int ATTRIBUTE_LINKNAME = 4;
	public final static int CELL_ATTRIBUTE_LINKNAME = COUNT_ATTRIBUTES
			+ ATTRIBUTE_LINKNAME;

	/**
	 * Collected matching attribute expressions link icon
	 */
	public final static int ATTRIBUTE_LINKICON = 5;
	public final static int CELL_ATTRIBUTE_LINKICON = COUNT_ATTRIBUTES
			+ ATTRIBUTE_LINKICON;

	/**
	 * Collected matching attribute expressions link target
	 */
	public final static int ATTRIBUTE_LINKTARGET = 6;
	public final static int CELL_ATTRIBUTE_LINKTARGET = COUNT_ATTRIBUTES
			+ ATTRIBUTE_LINKTARGET;

	/**
	 * Collected matching attribute expressions assertion
	 */
	public final static int ATTRIBUTE_ASSERTION = 7;
	/**
	 * CELL_ATTRIBUTE_ASSERTION = 32 + 7 = 39; as with format, the constructor fills the cell slot
	 * only.
	 */
	public final static int CELL_ATTRIBUTE_ASSERTION = COUNT_ATTRIBUTES
			+ ATTRIBUTE_ASSERTION;

	/**
	 * Collected matching attribute expressions align
	 */
	public final static int ATTRIBUTE_ALIGN = 8;
	public final static int CELL_ATTRIBUTE_ALIGN = COUNT_ATTRIBUTES
			+ ATTRIBUTE_ALIGN;

	/**
	 * Collected matching attribute expressions font
	 */
	public final static int ATTRIBUTE_FONT = 9;
	public final static int CELL_ATTRIBUTE_FONT = COUNT_ATTRIBUTES
			+ ATTRIBUTE_FONT;

	/**
	 * Collected matching attribute expressions size
	 */
	public final static int ATTRIBUTE_SIZE = 10;
	public final static int CELL_ATTRIBUTE_SIZE = COUNT_ATTRIBUTES
			+ ATTRIBUTE_SIZE;

	/**
	 * Collected matching attribute expressions weight
	 */
	public final static int ATTRIBUTE_WEIGHT = 11;
	public final static int CELL_ATTRIBUTE_WEIGHT = COUNT_ATTRIBUTES
			+ ATTRIBUTE_WEIGHT;

	/**
	 * Collected matching attribute expressions color
	 */
	public final static int ATTRIBUTE_COLOR = 12;
	public final static int CELL_ATTRIBUTE_COLOR = COUNT_ATTRIBUTES
			+ ATTRIBUTE_COLOR;

	/**
	 * Collected matching attribute expressions background
	 */
	public final static int ATTRIBUTE_BACKGROUND = 13;
	public final static int CELL_ATTRIBUTE_BACKGROUND = COUNT_ATTRIBUTES
			+ ATTRIBUTE_BACKGROUND;

	/**
	 * Collected matching attribute expressions left-border
	 */
	public final static int ATTRIBUTE_LEFTBORDERCOLOR = 14;
	public final static int CELL_ATTRIBUTE_LEFTBORDERCOLOR = COUNT_ATTRIBUTES
			+ ATTRIBUTE_LEFTBORDERCOLOR;

	/**
	 * Collected matching attribute expressions right-border
	 */
	public final static int ATTRIBUTE_RIGHTBORDERCOLOR = 15;
	public final static int CELL_ATTRIBUTE_RIGHTBORDERCOLOR = COUNT_ATTRIBUTES
			+ ATTRIBUTE_RIGHTBORDERCOLOR;

	/**
	 * Collected matching attribute expressions top-border
	 */
	public final static int ATTRIBUTE_TOPBORDERCOLOR = 16;
	public final static int CELL_ATTRIBUTE_TOPBORDERCOLOR = COUNT_ATTRIBUTES
			+ ATTRIBUTE_TOPBORDERCOLOR;

	/**
	 * Collected matching attribute expressions bottom-border
	 */
	public final static int ATTRIBUTE_BOTTOMBORDERCOLOR = 17;
	public final static int CELL_ATTRIBUTE_BOTTOMBORDERCOLOR = COUNT_ATTRIBUTES
			+ ATTRIBUTE_BOTTOMBORDERCOLOR;

	/**
	 * Collected matching attribute expressions enableinput
	 */
	public final static int ATTRIBUTE_ENABLEINPUT = 18;
	/**
	 * CELL_ATTRIBUTE_ENABLEINPUT = 32 + 18 = 50, filled from the input attribute; the constructor
	 * assigns nothing to the header slot 18.
	 */
	public final static int CELL_ATTRIBUTE_ENABLEINPUT = COUNT_ATTRIBUTES
			+ ATTRIBUTE_ENABLEINPUT;

	/**
	 * Collected matching attribute expressions visible
	 */
	public final static int ATTRIBUTE_VISIBLE = 19;
	/**
	 * CELL_ATTRIBUTE_VISIBLE = 32 + 19 = 51; this slot has a fallback to the plain visible
	 * attribute, set up in the constructor.
	 */
	public final static int CELL_ATTRIBUTE_VISIBLE = COUNT_ATTRIBUTES
			+ ATTRIBUTE_VISIBLE;

	/**
	 * Collected matching attribute expressions leftpadding
	 */
	public final static int ATTRIBUTE_LEFTPADDING = 20;
	public final static int CELL_ATTRIBUTE_LEFTPADDING = COUNT_ATTRIBUTES
			+ ATTRIBUTE_LEFTPADDING;

	/**
	 * Collected matching attribute expressions rightpadding
	 */
	public final static int ATTRIBUTE_RIGHTPADDING = 21;
	public final static int CELL_ATTRIBUTE_RIGHTPADDING = COUNT_ATTRIBUTES
			+ ATTRIBUTE_RIGHTPADDING;

	/**
	 * Collected matching attribute expressions toppadding
	 */
	public final static int ATTRIBUTE_TOPPADDING = 22;
	public final static int CELL_ATTRIBUTE_TOPPADDING = COUNT_ATTRIBUTES
			+ ATTRIBUTE_TOPPADDING;

	/**
	 * Collected matching attribute expressions bottompadding
	 */
	public final static int ATTRIBUTE_BOTTOMPADDING = 23;
	public final static int CELL_ATTRIBUTE_BOTTOMPADDING = COUNT_ATTRIBUTES
			+ ATTRIBUTE_BOTTOMPADDING;

	/**
	 * Collected matching attribute expressions valign
	 */
	public final static int ATTRIBUTE_VALIGN = 24;
	public final static int CELL_ATTRIBUTE_VALIGN = COUNT_ATTRIBUTES
			+ ATTRIBUTE_VALIGN;

	/**
	 * Collected matching attribute expressions image-width
	 */
	public final static int ATTRIBUTE_IMAGEWIDTH = 25;
	public final static int CELL_ATTRIBUTE_IMAGEWIDTH = COUNT_ATTRIBUTES
			+ ATTRIBUTE_IMAGEWIDTH;

	/**
	 * Collected matching attribute expressions image-height
	 */
	public final static int ATTRIBUTE_IMAGEHEIGHT = 26;
	/**
	 * CELL_ATTRIBUTE_IMAGEHEIGHT = 32 + 26 = 58 is the highest cell constant; indexes 27 to 31 are
	 * defined only for the header itself.
	 */
	public final static int CELL_ATTRIBUTE_IMAGEHEIGHT = COUNT_ATTRIBUTES
			+ ATTRIBUTE_IMAGEHEIGHT;

	/**
	 * Collected matching attribute expressions width
	 */
	public final static int ATTRIBUTE_WIDTH = 27;

	/**
	 * Collected matching attribute expressions height
	 */
	public final static int ATTRIBUTE_HEIGHT = 28;

	/**
	 * Collected matching attribute expressions title
	 */
	public final static int ATTRIBUTE_TITLE = 29;

	/**
	 * Collected matching attribute expressions rotate
	 */
	public final static int ATTRIBUTE_ROTATE = 30;

	/**
	 * Collected matching attribute expressions link-parameters
	 */
	public final static int ATTRIBUTE_LINKPARAMETERS = 31;

	/**
	 * Holds 64 slots, twice COUNT_ATTRIBUTES: 0..31 are addressed by ATTRIBUTE_ constants and
	 * 32..63 by CELL_ constants. A slot stays null when its attribute was not given and nothing
	 * was inherited.
	 */
	private final Expression[] expressions = new Expression[CompiledHeader.COUNT_ATTRIBUTES * 2];

	/**
	 * The XML header the expressions were parsed from, returned unchanged by getSourceHeader.
	 */
	private final HeaderType header;

	/**
	 * parent may be null for a top-level header; when given, it must already be constructed,
	 * because its cell slots are read directly below.
	 */
	public CompiledHeader(IOlapProcess process, Model model,
			CompiledHeader parent, HeaderType header) throws IOlapException {
		this.header = header;

		// The structural expressions go into fields rather than the array and are never taken from
		// the parent. Filter and row filter must yield a key.
		filterExpression = model.parseSecureExpression(process, header.getFilter(),
				Expression.TYPE_KEY,
				"expression of type 'key' expected in filter-attribute");
		rowFilterExpression = model.parseSecureExpression(process, header.getRowFilter(),
				Expression.TYPE_KEY,
				"expression of type 'key' expected in row-filter-attribute");

		// The iteration must yield a key; ExpandedHeader falls back to this value whenever no
		// iteration expression was set on the expanded instance.
		iterationExpression = model.parseSecureExpression(process, header.getIteration(),
				Expression.TYPE_KEY,
				"Expression of type 'key' expected in iteration-attribute");
		// Grouping and sorting take any value expression, while the descending flag below must be
		// boolean.
		groupByExpression = model.parseSecureExpression(process, header.getGroupBy(),
				Expression.TYPE_VALUE,
				"Expression of type 'value' expected in groupby-attribute");
		sortExpression = model.parseSecureExpression(process, header.getSort(),
				Expression.TYPE_VALUE,
				"Expression of type 'value' expected in sort-attribute");
		descendingExpression = model.parseSecureExpression(process, header.getDescending(),
				Expression.TYPE_BOOLEAN,
				"Expression of type 'Boolean' expected in descending-attribute");
		// The three drilldown switches must be boolean; the drilldown iteration below must yield a
		// key, like the main iteration.
		drilldownExpression = model.parseSecureExpression(process, header.getDrilldown(),
				Expression.TYPE_BOOLEAN,
				"Drilldown-expression must return type 'Boolean'");
		drilldownEncapsulateExpression = model.parseSecureExpression(process, header
				.getDrilldownEncapsulate(), Expression.TYPE_BOOLEAN,
				"Drilldown-encapsulate must return type 'Boolean'");
		drilldownPrefetchExpression = model.parseSecureExpression(process, header
				.getDrilldownPrefetch(), Expression.TYPE_BOOLEAN,
				"The drilldown-prefetch must be a subtype of 'Boolean'");
		drilldownIterationExpression = model.parseSecureExpression(process, header
				.getDrilldownIteration(), Expression.TYPE_KEY,
				"The drilldown-iteration must be a subtype of 'Key'");

		// The cell formula fills the cell slot of VALUE (32), whereas the header's own VALUE slot
		// (0) is filled later from the text attribute.
		expressions[CompiledHeader.CELL_ATTRIBUTE_VALUE] = model
				.parseSecureExpression(process, header.getFormula(),
						Expression.TYPE_VALUE,
						"Expression of type 'value' expected in formula-attribute");
		// The cell-visible attribute takes priority for cell visibility.
		expressions[CompiledHeader.CELL_ATTRIBUTE_VISIBLE] = model
				.parseSecureExpression(process, header.getCellVisible(),
						Expression.TYPE_BOOLEAN,
						"Expression of type 'boolean' expected in cell-visible-attribute");
		// When no cell-visible attribute produced an expression, the plain visible attribute is
		// parsed for slot 51 as well. This fallback runs before parent inheritance, so a header's
		// own visible attribute beats a parent's cell visibility.
		if (expressions[CompiledHeader.CELL_ATTRIBUTE_VISIBLE] == null)
			expressions[CompiledHeader.CELL_ATTRIBUTE_VISIBLE] = model
					.parseSecureExpression(process, header.getVisible(),
							Expression.TYPE_BOOLEAN,
							"Expression of type 'boolean' expected in visible-attribute");
		// Assertion must yield a number, not a boolean, and is kept only for cells.
		expressions[CompiledHeader.CELL_ATTRIBUTE_ASSERTION] = model
				.parseSecureExpression(process, header.getAssertion(),
						Expression.TYPE_NUMBER,
						"Expression of type 'number' expected in assertion-attribute");
		expressions[CompiledHeader.CELL_ATTRIBUTE_FORMAT] = model
				.parseSecureExpression(process, header.getFormat(),
						Expression.TYPE_STRING,
						"Expression of type 'string' expected in format-attribute");
		expressions[CompiledHeader.CELL_ATTRIBUTE_LINK] = model
				.parseSecureExpression(process, header.getCelllink(),
						Expression.TYPE_STRING,
						"Expression of type 'string' expected in celllink-attribute");
		expressions[CompiledHeader.CELL_ATTRIBUTE_LINKNAME] = model
				.parseSecureExpression(process, header.getCelllinkname(),
						Expression.TYPE_STRING,
						"Expression of type 'string' expected in celllinkname-attribute");
		expressions[CompiledHeader.CELL_ATTRIBUTE_LINKICON] = model
				.parseSecureExpression(process, header.getCelllinkicon(),
						Expression.TYPE_STRING,
						"Expression of type 'string' expected in celllinkicon-attribute");
		// Cell link keys must yield a key, unlike the other link attributes, which are strings.
		expressions[CompiledHeader.CELL_ATTRIBUTE_LINKKEYS] = model
				.parseSecureExpression(process, header.getCelllinkKeys(),
						Expression.TYPE_KEY,
						"Expression of type 'key' expected in celllink-keys-attribute");
		expressions[CompiledHeader.CELL_ATTRIBUTE_LINKTARGET] = model
				.parseSecureExpression(process, header.getCelllinkTarget(),
						Expression.TYPE_STRING,
						"Expression of type 'string' expected in celllinktarget-attribute");
		expressions[CompiledHeader.CELL_ATTRIBUTE_FONT] = model
				.parseSecureExpression(process, header.getCellfont(),
						Expression.TYPE_STRING,
						"Expression of type 'string' expected in cellfont-attribute");
		// Font size must be an integer, while weight, colour and alignment are strings.
		expressions[CompiledHeader.CELL_ATTRIBUTE_SIZE] = model
				.parseSecureExpression(process, header.getCellfontsize(),
						Expression.TYPE_INTEGER,
						"Expression of type 'integer' expected in cellfontsize-attribute");
		expressions[CompiledHeader.CELL_ATTRIBUTE_WEIGHT] = model
				.parseSecureExpression(process, header.getCellfontweight(),
						Expression.TYPE_STRING,
						"Expression of type 'string' expected in cellfontweight-attribute");
		expressions[CompiledHeader.CELL_ATTRIBUTE_COLOR] = model
				.parseSecureExpression(process, header.getCellcolor(),
						Expression.TYPE_STRING,
						"Expression of type 'string' expected in cellcolor-attribute");
		expressions[CompiledHeader.CELL_ATTRIBUTE_ALIGN] = model
				.parseSecureExpression(process, header.getCellalign(),
						Expression.TYPE_STRING,
						"Expression of type 'string' expected in cellalign-attribute");
		expressions[CompiledHeader.CELL_ATTRIBUTE_VALIGN] = model
				.parseSecureExpression(process, header.getCellvalign(),
						Expression.TYPE_STRING,
						"Expression of type 'string' expected in cellvalign-attribute");
		expressions[CompiledHeader.CELL_ATTRIBUTE_BACKGROUND] = model
				.parseSecureExpression(process, header.getCellbackground(),
						Expression.TYPE_STRING,
						"Expression of type 'string' expected in cellbackground-attribute");
		expressions[CompiledHeader.CELL_ATTRIBUTE_TOPBORDERCOLOR] = model
				.parseSecureExpression(process, header.getCelltopcolor(),
						Expression.TYPE_STRING,
						"Expression of type 'string' expected in celltopcolor-attribute");
		expressions[CompiledHeader.CELL_ATTRIBUTE_BOTTOMBORDERCOLOR] = model
				.parseSecureExpression(process, header.getCellbottomcolor(),
						Expression.TYPE_STRING,
						"Expression of type 'string' expected in cellbottomcolor-attribute");
		expressions[CompiledHeader.CELL_ATTRIBUTE_LEFTBORDERCOLOR] = model
				.parseSecureExpression(process, header.getCellleftcolor(),
						Expression.TYPE_STRING,
						"Expression of type 'string' expected in cellleftcolor-attribute");
		expressions[CompiledHeader.CELL_ATTRIBUTE_RIGHTBORDERCOLOR] = model
				.parseSecureExpression(process, header.getCellrightcolor(),
						Expression.TYPE_STRING,
						"Expression of type 'string' expected in cellrightcolor-attribute");
		expressions[CompiledHeader.CELL_ATTRIBUTE_ENABLEINPUT] = model
				.parseSecureExpression(process, header.getInput(),
						Expression.TYPE_BOOLEAN,
						"Expression of type 'boolean' expected in input-attribute");
		// All four cell paddings must yield a number.
		expressions[CompiledHeader.CELL_ATTRIBUTE_TOPPADDING] = model
				.parseSecureExpression(process, header.getCelltoppadding(),
						Expression.TYPE_NUMBER,
						"Expression of type 'number' expected in celltopadding-attribute");
		expressions[CompiledHeader.CELL_ATTRIBUTE_BOTTOMPADDING] = model
				.parseSecureExpression(process, header.getCellbottompadding(),
						Expression.TYPE_NUMBER,
						"Expression of type 'number' expected in cellbottompadding-attribute");
		expressions[CompiledHeader.CELL_ATTRIBUTE_LEFTPADDING] = model
				.parseSecureExpression(process, header.getCellleftpadding(),
						Expression.TYPE_NUMBER,
						"Expression of type 'number' expected in cellleftpadding-attribute");
		expressions[CompiledHeader.CELL_ATTRIBUTE_RIGHTPADDING] = model
				.parseSecureExpression(process, header.getCellrightpadding(),
						Expression.TYPE_NUMBER,
						"Expression of type 'number' expected in cellrightpadding-attribute");
		// Image width and height are parsed as strings, not numbers, for both cells and the
		// header.
		expressions[CompiledHeader.CELL_ATTRIBUTE_IMAGEWIDTH] = model
				.parseSecureExpression(process, header.getCellImageWidth(),
						Expression.TYPE_STRING,
						"Expression of type 'string' expected in cellimagewidth-attribute");
		expressions[CompiledHeader.CELL_ATTRIBUTE_IMAGEHEIGHT] = model
				.parseSecureExpression(process, header.getCellImageHeight(),
						Expression.TYPE_STRING,
						"Expression of type 'string' expected in cellimageheight-attribute");

		// undefined cell attributes are inherited from the parent header
		if (parent != null) {
			// Walks all 32 cell slots (n + 32). The parent's own slots already include what it
			// inherited from its ancestors, so values pass down the whole chain; for example a
			// cell colour set only on the grandparent reaches slot 44 of the grandchild. The
			// Expression object is shared by reference, not re-parsed.
			for (int n = 0; n < CompiledHeader.COUNT_ATTRIBUTES; n++) {
				// Only null slots are filled, so a cell attribute given on this header overrides
				// the parent's.
				if (expressions[n + CompiledHeader.COUNT_ATTRIBUTES] == null)
					expressions[n + CompiledHeader.COUNT_ATTRIBUTES] = parent.expressions[n + CompiledHeader.COUNT_ATTRIBUTES];
			}
		}

		// The header's own attributes fill the lower half after the inheritance loop, which reads
		// only the upper half. They are never taken from the parent, so a missing one stays null.
		expressions[CompiledHeader.ATTRIBUTE_VALUE] = model
				.parseSecureExpression(process, header.getText(),
						Expression.TYPE_STRING,
						"Expression of type 'string' expected in text-attribute");
		// Rotate must be boolean and has no cell counterpart.
		expressions[CompiledHeader.ATTRIBUTE_ROTATE] = model
				.parseSecureExpression(process, header.getRotate(),
						Expression.TYPE_BOOLEAN,
						"Expression of type 'boolean' expected in rotate-attribute");
		// The visible attribute is parsed again here for the header slot 19; when cell-visible was
		// absent, slot 51 holds a separately parsed expression from the same source.
		expressions[CompiledHeader.ATTRIBUTE_VISIBLE] = model
				.parseSecureExpression(process, header.getVisible(),
						Expression.TYPE_BOOLEAN,
						"Expression of type 'boolean' expected in visible-attribute");
		expressions[CompiledHeader.ATTRIBUTE_LINK] = model
				.parseSecureExpression(process, header.getLink(),
						Expression.TYPE_STRING,
						"Expression of type 'string' expected in link-attribute");
		expressions[CompiledHeader.ATTRIBUTE_LINKICON] = model
				.parseSecureExpression(process, header.getLinkicon(),
						Expression.TYPE_STRING,
						"Expression of type 'string' expected in icon-attribute");
		expressions[CompiledHeader.ATTRIBUTE_LINKNAME] = model
				.parseSecureExpression(process, header.getLinkname(),
						Expression.TYPE_STRING,
						"Expression of type 'string' expected in linkname-attribute");
		// Header link keys must yield a key, matching the cell link keys rule.
		expressions[CompiledHeader.ATTRIBUTE_LINKKEYS] = model
				.parseSecureExpression(process, header.getLinkKeys(),
						Expression.TYPE_KEY,
						"Expression of type 'key' expected in link-keys-attribute");
		expressions[CompiledHeader.ATTRIBUTE_LINKTARGET] = model
				.parseSecureExpression(process, header.getLinkTarget(),
						Expression.TYPE_STRING,
						"Expression of type 'string' expected in link-target-attribute");
		expressions[CompiledHeader.ATTRIBUTE_ALIGN] = model
				.parseSecureExpression(process, header.getAlign(),
						Expression.TYPE_STRING,
						"Expression of type 'string' expected in align-attribute");
		expressions[CompiledHeader.ATTRIBUTE_VALIGN] = model
				.parseSecureExpression(process, header.getValign(),
						Expression.TYPE_STRING,
						"Expression of type 'string' expected in valign-attribute");
		expressions[CompiledHeader.ATTRIBUTE_FONT] = model
				.parseSecureExpression(process, header.getFont(),
						Expression.TYPE_STRING,
						"Expression of type 'string' expected in font-attribute");
		// Header font size must be an integer, the same rule as for cells.
		expressions[CompiledHeader.ATTRIBUTE_SIZE] = model
				.parseSecureExpression(process, header.getFontsize(),
						Expression.TYPE_INTEGER,
						"Expression of type 'integer' expected in fontsize-attribute");
		expressions[CompiledHeader.ATTRIBUTE_WEIGHT] = model
				.parseSecureExpression(process, header.getFontweight(),
						Expression.TYPE_STRING,
						"Expression of type 'string' expected in weight-attribute");
		expressions[CompiledHeader.ATTRIBUTE_COLOR] = model
				.parseSecureExpression(process, header.getColor(),
						Expression.TYPE_STRING,
						"Expression of type 'string' expected in color-attribute");
		expressions[CompiledHeader.ATTRIBUTE_BACKGROUND] = model
				.parseSecureExpression(process, header.getBackground(),
						Expression.TYPE_STRING,
						"Expression of type 'string' expected in background-attribute");
		expressions[CompiledHeader.ATTRIBUTE_TOPBORDERCOLOR] = model
				.parseSecureExpression(process, header.getTopcolor(),
						Expression.TYPE_STRING,
						"Expression of type 'string' expected in celltopcolor-attribute");
		expressions[CompiledHeader.ATTRIBUTE_BOTTOMBORDERCOLOR] = model
				.parseSecureExpression(process, header.getBottomcolor(),
						Expression.TYPE_STRING,
						"Expression of type 'string' expected in cellbottomcolor-attribute");
		expressions[CompiledHeader.ATTRIBUTE_LEFTBORDERCOLOR] = model
				.parseSecureExpression(process, header.getLeftcolor(),
						Expression.TYPE_STRING,
						"Expression of type 'string' expected in cellleftcolor-attribute");
		expressions[CompiledHeader.ATTRIBUTE_RIGHTBORDERCOLOR] = model
				.parseSecureExpression(process, header.getRightcolor(),
						Expression.TYPE_STRING,
						"Expression of type 'string' expected in cellrightcolor-attribute");
		// Header paddings must yield a number, matching their cell counterparts.
		expressions[CompiledHeader.ATTRIBUTE_LEFTPADDING] = model
				.parseSecureExpression(process, header.getLeftpadding(),
						Expression.TYPE_NUMBER,
						"Expression of type 'number' expected in leftpadding-attribute");
		expressions[CompiledHeader.ATTRIBUTE_RIGHTPADDING] = model
				.parseSecureExpression(process, header.getRightpadding(),
						Expression.TYPE_NUMBER,
						"Expression of type 'number' expected in rightpadding-attribute");
		expressions[CompiledHeader.ATTRIBUTE_TOPPADDING] = model
				.parseSecureExpression(process, header.getToppadding(),
						Expression.TYPE_NUMBER,
						"Expression of type 'number' expected in toppadding-attribute");
		expressions[CompiledHeader.ATTRIBUTE_BOTTOMPADDING] = model
				.parseSecureExpression(process, header.getBottompadding(),
						Expression.TYPE_NUMBER,
						"Expression of type 'number' expected in bottompadding-attribute");
		expressions[CompiledHeader.ATTRIBUTE_IMAGEWIDTH] = model
				.parseSecureExpression(process, header.getImageWidth(),
						Expression.TYPE_STRING,
						"Expression of type 'string' expected in imagewidth-attribute");
		expressions[CompiledHeader.ATTRIBUTE_IMAGEHEIGHT] = model
				.parseSecureExpression(process, header.getImageHeight(),
						Expression.TYPE_STRING,
						"Expression of type 'string' expected in imageheight-attribute");
		// Title, width and height exist only for the header itself; width and height must be
		// integers.
		expressions[CompiledHeader.ATTRIBUTE_TITLE] = model.parseSecureExpression(process,
				header.getTitle(), Expression.TYPE_STRING,
				"Expression of type 'string' expected in title-attribute");
		expressions[CompiledHeader.ATTRIBUTE_WIDTH] = model
				.parseSecureExpression(process, header.getWidth(),
						Expression.TYPE_INTEGER,
						"Expression of type 'integer' expected in width-attribute");
		expressions[CompiledHeader.ATTRIBUTE_HEIGHT] = model
				.parseSecureExpression(process, header.getHeight(),
						Expression.TYPE_INTEGER,
						"Expression of type 'integer' expected in height-attribute");
	}

	/**
	 * Returns the XML header passed to the constructor, the source of all parsed expressions.
	 */
	public final HeaderType getSourceHeader() {
		return header;
	}

	/**
	 * attribute must be an ATTRIBUTE_ constant (0..31) for the header itself or a CELL_ constant
	 * (32..63) for its cells. Any other index throws ArrayIndexOutOfBoundsException. A null result
	 * means the attribute was neither given nor inherited.
	 */
	public final Expression getExpression(int attribute) {
		return expressions[attribute];
	}

	/**
	 * Set once by the constructor, null when the header lacks the attribute, and never inherited
	 * from the parent.
	 */
	private Expression iterationExpression;
	private Expression groupByExpression;
	private Expression sortExpression;
	private Expression descendingExpression;
	private Expression drilldownExpression;
	private Expression drilldownIterationExpression;
	private Expression drilldownPrefetchExpression;
	private Expression drilldownEncapsulateExpression;
	private Expression filterExpression;
	private Expression rowFilterExpression;

	/**
	 * ExpandedHeader.getIterationExpression returns this when the expanded header has no iteration
	 * expression of its own.
	 */
	public Expression getIterationExpression() {
		return iterationExpression;
	}

	public Expression getGroupByExpression() {
		return groupByExpression;
	}

	public Expression getSortExpression() {
		return sortExpression;
	}

	/**
	 * May be null when no descending attribute was given.
	 */
	public Expression getDescendingExpression() {
		return descendingExpression;
	}

	/**
	 * Compiled drilldown switch; null when the header has no drilldown attribute.
	 */
	public Expression getDrilldownExpression() {
		return drilldownExpression;
	}

	/**
	 * Key expression used for drilldown iteration; null when not given.
	 */
	public Expression getDrilldownIterationExpression() {
		return drilldownIterationExpression;
	}

	public Expression getDrilldownPrefetchExpression() {
		return drilldownPrefetchExpression;
	}

	public Expression getDrilldownEncapsulateExpression() {
		return drilldownEncapsulateExpression;
	}

	/**
	 * Key-typed filter expression, null when the header has no filter attribute.
	 */
	public Expression getFilterExpression() {
		return filterExpression;
	}

	/**
	 * Key-typed row filter, parsed separately from the plain filter; null when not given.
	 */
	public Expression getRowFilterExpression() {
		return rowFilterExpression;
	}

}
