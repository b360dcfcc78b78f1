package de.dorlevex.xml.data.config;

import java.io.Serializable;

/**
 * Marks the key loaders that may stand directly inside {@code <dimension>}: sqlkeyloader,
 * timekeyloader, numberkeyloader and expressionkeyloader.
 */
public interface DimensionTypeContent extends Serializable {
}
