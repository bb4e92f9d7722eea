package com.bellavio.helpers.network.util;

import com.bellavio.helpers.network.MiscNet;

import java.net.InetAddress;

/**
 * IP omnidirectional cast address selection methods
 */
public enum IpVersion {
	
	/**
	 * No means of communication is specified
	 */
	Unknown(null),
	
	/**
	 * Means of communication follow all IPv4 rules
	 */
	IpV4(MiscNet.BroadcastReceiveAddress),
	/**
	 * Means of communication follow all IPv6 rules
	 */
	IpV6(MiscNet.IpV6AnyAddress);
	
	/**
	 * Omnidirectional TCP/UDP address/interface for the specified type
	 */
	public final InetAddress AnyAddress;
	
	/**
	 * AnyAddress is null for Unknown, so callers must handle that case.
	 */
	private IpVersion(InetAddress anyAddress) {
		this.AnyAddress = anyAddress;
	}
	
	
}
