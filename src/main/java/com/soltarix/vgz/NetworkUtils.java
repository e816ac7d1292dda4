package com.soltarix.vgz;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network checks that need no Context.
 */
public final class NetworkUtils
{
	private NetworkUtils()
	{
	}

	/**
	 * True when a network interface other than loopback is up.
	 */
	public static boolean isAvailable()
	{
		boolean result = false;

		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

			// getNetworkInterfaces can return null when there are none. The loop ends at the first
			// interface that is up and not loopback; an up interface does not show the internet
			// can be reached.
			while (!result && interfaces != null && interfaces.hasMoreElements())
			{
				NetworkInterface networkInterface = interfaces.nextElement();

				result = networkInterface.isUp() && !networkInterface.isLoopback();
			}
		}

		catch (SocketException e)
		{
			// no interface can be read: no network
		}

		return result;
	}
}
