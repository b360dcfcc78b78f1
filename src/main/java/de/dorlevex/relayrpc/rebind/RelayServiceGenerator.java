/*
 * A deferred-binding generator for service interfaces that swaps in RelayProxyCreator, so each
 * generated proxy gets the relay proxy supertype.
 */
package de.dorlevex.relayrpc.rebind;

import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.user.rebind.rpc.ProxyCreator;
import com.google.gwt.user.rebind.rpc.ServiceInterfaceProxyGenerator;

public class RelayServiceGenerator extends ServiceInterfaceProxyGenerator
{
    protected ProxyCreator createProxyCreator(
        JClassType remoteService)
    {
        return new RelayProxyCreator(remoteService);
    }
}
