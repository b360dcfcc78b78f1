package de.dorlevex.xml.data.query;

/**
 * A node of a query document (.query): a block or anything below it, e.g. a header.
 * The query editor copies such nodes one by one.
 */
public interface MultipleQueryContent {
}
