package de.dorlevex.xml.data.result;

/**
 * A child of a report result: a block or the report's selectors.
 */
public interface MultipleresultTypeContent {
}
