/*
 * Checks whether an address string belongs to this machine by comparing it textually with every
 * address of every network interface.
 */
package com.dorbevel.tools.io;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class NetHelper {
	public static boolean isLocalIP(final String ipAddress) {
		if (ipAddress.equals("127.0.0.1"))
			return true;

		try {
			Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
			while (nics.hasMoreElements()) {
				NetworkInterface nic = nics.nextElement();
				Enumeration<InetAddress> addrs = nic.getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress addr = addrs.nextElement();
					if (addr.getHostAddress().equals(ipAddress))
						return true;
				}
			}
			return false;
		} catch (Throwable e) {
			return false;
		}
	}
}
