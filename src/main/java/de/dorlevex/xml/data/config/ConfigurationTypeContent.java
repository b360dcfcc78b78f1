package de.dorlevex.xml.data.config;

import java.io.Serializable;

/**
 * Marks the elements that may stand directly inside {@code <configuration>}: database, include,
 * dimension, sqlfactmap, filecache and formula.
 */
public interface ConfigurationTypeContent extends Serializable {
}
