/*
 * A name and value pair that can sit among a result block's children.
 */
package de.dorlevex.xml.data.result;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * An evaluated block attribute.
 */
public class RattributeType implements Serializable, IsSerializable, BlockTypeContent {
	public String name;
	public String value;
}
