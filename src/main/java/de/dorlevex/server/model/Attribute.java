/*
 * Declares what a dimension attribute exposes: position, name, levels, value type, target
 * dimension and uniqueness settings.
 */
package de.dorlevex.server.model;

public interface Attribute extends OlapElement {
	public int getOrdinal();
	public String getName();
	public int[] getLevels();
	public ExpressionType getType();
	public Dimension getTargetDimension();
	public boolean isUnique();
	public int getUniqueType();
}
