package de.dorlevex.xml.data.result;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * Width and visibility of a result column.
 */
public class ColumnInfoType implements Serializable, IsSerializable {
	public int width;
	public boolean hidden;
}
