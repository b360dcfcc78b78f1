/*
 * Keyed storage for one tree level's values or child nodes, tagged with a hash.
 */
package de.dorlevex.server.matrix.nodes;

public interface Node {

	public void put(int index, Object value);

	public void replace(int index, Node newNode);

	public int[] getIndices();

	public Object get(int index);

	public int getHash();

	public Node deepCopy(int newHash);

}
