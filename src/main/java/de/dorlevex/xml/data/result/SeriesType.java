/*
 * Carries one table row: whether it is a header row or hidden, its height, and its cells, reached
 * through getValues.
 */
package de.dorlevex.xml.data.result;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One row of a result table.
 */
public class SeriesType implements Serializable, IsSerializable {
	public boolean header;
	public boolean hidden;
	public int height;
	public ArrayList<ValueType> values = new ArrayList<ValueType>();

	public List<ValueType> getValues() {
		return values;
	}
}
