/*
 * Holds one IPv4 and one IPv6 address and lists them with the preferred family first, e.g.
 * preferring IpV6 yields the IPv6 address, then the IPv4 one.
 */
package com.bellavio.ioengine.game;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.iter.SkippingIterator;
import com.bellavio.helpers.network.util.IpVersion;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

public class IpAddressPair {

	public final Inet4Address IpV4;
	public final Inet6Address IpV6;
	
	public IpAddressPair(Inet4Address ipv4, Inet6Address ipv6)
	{
		this.IpV4 = Misc.notNull(ipv4);
		this.IpV6 = Misc.notNull(ipv6);
	}
	
	public Iterable<InetAddress> list(IpVersion preferredIpVersion) {
		// Each iterator() call builds a new iterator starting at state 0, so the Iterable can be
		// walked repeatedly. Any preference other than IpV6 puts IPv4 first.
		return () -> new SkippingIterator<InetAddress>() {
			int state = 0;

			@Override
			protected InetAddress findNextElement() {
				switch (state) {
				case 0:
					state = 1;
					return preferredIpVersion == IpVersion.IpV6 ? IpV6 : IpV4;
				case 1:
					state = 2;
					return preferredIpVersion == IpVersion.IpV6 ? IpV4 : IpV6;
				}
				onEndReached(); //Don't continue
				return null;
			}
		};
	}
}
