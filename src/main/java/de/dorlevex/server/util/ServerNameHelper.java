/*
 * Resolves a display name for this server once and caches it in a static field for all later
 * calls. The configured name wins; when it is missing or blank, the host name of a network
 * interface address is used instead. If neither gives a value, the name is "Unknown".
 */
package de.dorlevex.server.util;

import de.dorlevex.server.Engine;
import de.dorlevex.server.log.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class ServerNameHelper {
	
	private static String _serverName = null;
	
	/**
	 * Any failure while reading the configuration or the interfaces is swallowed, so this never
	 * throws. The result is fixed after the first call, so later configuration changes are not
	 * picked up.
	 */
	public static String getServerName() {
		if ( _serverName == null ) {
			try {
				_serverName = Engine.getConfig().getServerName();
				if ( _serverName == null || _serverName.trim().length() == 0 ) {
					_serverName = getPhysicalServerName();
				}
			}
			catch (Throwable e) {
			}
			if ( _serverName == null ) {
				_serverName = "Unknown";
			}
		}
		return _serverName;
	}
	
	private static String getPhysicalServerName() {
		try {
			Enumeration<?> interfaces = NetworkInterface.getNetworkInterfaces();
		    while ( interfaces.hasMoreElements() ) {
		        NetworkInterface network = (NetworkInterface)interfaces.nextElement();
                Enumeration<?> addresses = network.getInetAddresses();
                while ( addresses.hasMoreElements() ) {
                	InetAddress address = (InetAddress)addresses.nextElement();
                	String hostName = address.getHostName();
                	if ( "localhost".equalsIgnoreCase(hostName) || "127.0.0.1".equalsIgnoreCase(hostName) ) {
                		continue;
                	}
                	return hostName;
                }
		    }
		    return null;
		}
		catch(SocketException e) {
			Log.error(e);
			return null;
		}
	}
}
