package de.dorlevex.xml.data.result;

/**
 * A child of a result block: a sub-block, table, text, selectors or attribute.
 */
public interface BlockTypeContent {
}
