package de.dorlevex.xml.data.result;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * Base of the evaluated selects and select groups.
 */
public abstract class BasicRselectType implements Serializable, IsSerializable {
}
