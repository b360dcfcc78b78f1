/*
 * Works out a server name once and then returns the stored value. It tries the serverName
 * environment entry first, then the host name of the first non-loopback network address, then the
 * literal Unknown. Failures along the way are printed and lead to the next fallback.
 */
package de.dorlevex.web.server.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class ServerNameHelper
	{
	private static String _serverName = null;

	public static String getServerName()
		{
		if (_serverName == null)
			{
			try
				{
				_serverName = EnvironmentHelper.getServerName();
				// A blank configured name counts as unset and falls through to the network lookup.
				if (_serverName == null || _serverName.trim().length() == 0)
					_serverName = getPhysicalServerName();
				}
			catch (Throwable e)
				{
				e.printStackTrace();
				}
			if (_serverName == null)
				_serverName = "Unknown";
			}
		return _serverName;
		}

	private static String getPhysicalServerName()
		{
		try
			{
			for (Enumeration<NetworkInterface> e1 = NetworkInterface.getNetworkInterfaces(); e1.hasMoreElements();)
				{
				NetworkInterface network = e1.nextElement();
				for (Enumeration<InetAddress> e2 = network.getInetAddresses(); e2.hasMoreElements();)
					{
					InetAddress address = e2.nextElement();
					String hostName = address.getHostName();
					if ("localhost".equalsIgnoreCase(hostName) || "127.0.0.1".equalsIgnoreCase(hostName))
						continue;
					return hostName;
					}
				}
			// Returns null when only loopback addresses exist, so getServerName ends with Unknown.
			return null;
			}
		catch (SocketException e)
			{
			e.printStackTrace();
			return null;
			}
		}
	}
