/*
 * GWT RPC proxy generation hook: a ProxyCreator whose generated service proxies extend
 * RelayServiceProxy instead of the default RemoteServiceProxy supertype, with the service
 * interface handed straight to the base class.
 */
package de.dorlevex.relayrpc.rebind;

import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.user.client.rpc.impl.RemoteServiceProxy;
import com.google.gwt.user.rebind.rpc.ProxyCreator;

import de.dorlevex.relayrpc.client.RelayServiceProxy;

public class RelayProxyCreator extends ProxyCreator
{

    public RelayProxyCreator(
        JClassType serviceIntf)
    {
        super(
            serviceIntf);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.google.gwt.user.rebind.rpc.ProxyCreator#getProxySupertype()
     */
    @Override
    protected Class<? extends RemoteServiceProxy> getProxySupertype()
    {
        return RelayServiceProxy.class;
    }

 }
