package de.dorlevex.xml.data.query;

/**
 * A child of a query block: a sub-block, query, comment, selector or attribute.
 */
public interface BlockTypeContent {
}
