package de.dorlevex.xmla.result.tabular;

import de.dorlevex.mdx.members.Member;
import de.dorlevex.mdx.result.Cell;
import de.dorlevex.server.IOlapException;
import de.dorlevex.xmla.SaxWriter;
import de.dorlevex.xmla.XmlaUtil;

/**
 * The base ColumnHandler class. Depending on the kind of the handler, an implementation of this class would write the
 * value of the actual column into a given SaxWriter.
 * A ColumnHandler is no generic handling object. Most methods lack a row and column index, meaning
 * that all ColumnHandler objects must be used one after another.
 */
public abstract class ColumnHandler {

    protected final String name;
    /**
     * Encoded once at construction so every write reuses the same element name; the raw name stays
     * available in name.
     */
    protected final String encodedName;
    
    protected ColumnHandler(String name) {
        this.name = name;
        this.encodedName = XmlaUtil.encodeElementName(name);
    }

    /**
     * Writes one value per call with no row or column index, so handlers must be called in column
     * order for each row.
     */
    public abstract void write(SaxWriter sw, Cell cell, Member[] members) throws IOlapException;

    public abstract void metadata(SaxWriter sw);
    
}
