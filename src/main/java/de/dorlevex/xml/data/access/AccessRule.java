package de.dorlevex.xml.data.access;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.io.Serializable;

/**
 * A rule of an {@code <accessinfo>}: {@code <grant>} or {@code <deny>}.
 */
public interface AccessRule extends Serializable, IsSerializable {
}
