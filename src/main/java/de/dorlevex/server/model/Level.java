/*
 * Read-only description of one hierarchy level: its name, depth, visibility, and whether it is the
 * all level.
 */
package de.dorlevex.server.model;

public interface Level extends OlapElement {

	Hierarchy getHierarchy();
	String getName();
	int getDepth();
	boolean isAll();
	String getDescription();
	boolean isVisible();
	
}
