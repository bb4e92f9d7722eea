package com.bellavio.helpers.network.util;

import com.bellavio.helpers.Misc;

public class IPPort {
	public final String IP;
	/**
	 * Port is an unsigned 16-bit value held in a Character; null means no port.
	 */
	public final Character Port;
	
	public IPPort(String ip, Character port) {
		this.IP = Misc.notNull(ip).trim();
		this.Port = port;
	}
	
	@Override
	public String toString() {
		if(Port == null)
			return IP;
		
		// IPv6 addresses contain colons, so they are bracketed to keep the port separable, e.g.
		// "[::1]:80".
		boolean ipv6 = IP.indexOf(':') != -1;
		if(ipv6)
			return "[" + IP + "]:" + (int) Port;
		return IP + ":" + (int) Port;
	}
	
	public static IPPort parse(String str) {
		return parse(str, null);
	}
	
	/**
	 * Takes an IP[:Port] and splits it into an IP and Port tuple.<br>
	 * Handles following edge cases:<br>
	 * IPv4 with/without port.<br>
	 * IPv6 in &lt;[IP]:Port&gt; format.<br>
	 * IPv6 in &lt;IP&gt; format.<br>
	 * Returns null for an empty input.
	 */
	public static IPPort parse(String str, Character defaultPort) {
		str = Misc.notNull(str).trim();
		if(str.isEmpty())
			return null;
		
		if(str.startsWith("[")) {
			//check for IPv6 and given port
			int index = str.indexOf(']');
			// A missing ']' takes the rest after '[' as the address.
			if(index == -1)
				return new IPPort(str.substring(1), defaultPort);
			String ip = str.substring(1, index);
			index = str.indexOf(':', index);
			if(index == -1)
				return new IPPort(ip, defaultPort);
			// An unparsable port here yields a null port, not the default, unlike the unbracketed
			// case.
			return new IPPort(ip, Misc.tryGetAsUShort(str.substring(index + 1)));
		}
		
		int lastColon = str.lastIndexOf(':');
		int firstColon = str.indexOf(':');
		// More than one colon without brackets is read as a bare IPv6 address, so no port is split
		// off.
		if(lastColon != -1 && firstColon != -1 && lastColon != firstColon)
			return new IPPort(str, defaultPort); //ipv6 without port
		
		if(lastColon == -1)
			return new IPPort(str, defaultPort); //no port given
		
		//ipv4 or domain with port
		Character possiblePort = Misc.tryGetAsUShort(str.substring(lastColon + 1));
		// An unparsable port falls back to defaultPort, e.g. "host:abc" gives host "host" with the
		// default.
		return new IPPort(str.substring(0, lastColon), possiblePort == null ? defaultPort : possiblePort);
	}
	
	public static IPPort parseDefaultLocalhost(String str, Character defaultPort) {
		IPPort result = parse(str, defaultPort);
		return result != null ? result : new IPPort("localhost", defaultPort);
	}
}
