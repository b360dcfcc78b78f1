/*
 * Lets an object append its own values to a Cu key.
 */
package de.dorlevex.btree.cursor;

public interface CuAppendable {

	public void appendTo(Cu target);
	
}
