/*
 * Gives the local IPv4 address: the first non-loopback one in interface order. Otherwise it falls
 * back to the host's own address, and it gives null on any error.
 */
package com.jd.order.purchase.config.common.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The address this client reports itself under.
 */
public class IpUtil {
	private static final Log logger = LogFactory.getLog(IpUtil.class);

	/**
	 * @return this host's first non-loopback IPv4 address, else InetAddress.getLocalHost()'s
	 */
	public static String getLocalIp() {
		try {
			for (NetworkInterface netInterface : Collections.list(NetworkInterface
					.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(netInterface
						.getInetAddresses())) {
					if (address instanceof Inet4Address
							&& !address.isLoopbackAddress()) {
						return address.getHostAddress();
					}
				}
			}
			// Reached when no interface has a non-loopback IPv4 address.
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			logger.error("getLocalIp|msg|" + e.getMessage(), e);
			// Callers receive null rather than an exception.
			return null;
		}
	}
}
