/*
 * Fixed network settings of a protocol, built once in the constructor from subclass hooks.
 */
package com.bellavio.ioengine.app;

import com.bellavio.helpers.Misc;
import com.bellavio.ioengine.game.IpAddressPair;

public abstract class AppProtocol
{
	/**
	 * The hooks run during construction, before subclass field initializers, so they must not rely
	 * on subclass fields.
	 */
	private final char defaultPort = makeDefaultPort();
	private final char[] lanPorts;
	private final IpAddressPair lanMulticastAddresses;

	public AppProtocol()
	{
		char[] extraLanPorts = makeExtraLANPorts();
		lanPorts = new char[2 + extraLanPorts.length];
		lanPorts[0] = defaultPort;
		// The neighbour port is default + 1, or default - 1 at 65535 so it does not wrap to 0;
		// 5000 gives [5000, 5001, extras...].
		lanPorts[1] = (char)(defaultPort + (defaultPort == 0xFFFF ? -1 : 1));
		System.arraycopy(extraLanPorts, 0, lanPorts, 2, extraLanPorts.length);
		lanMulticastAddresses = Misc.notNull(makeLANMulticastIPs());
	}

	public char getDefaultPort()
	{
		return defaultPort;
	}
	public char[] getLANPorts()
	{
		return lanPorts;
	}
	public abstract String getMasterServerURL();
	public IpAddressPair getLANMulticastAddresses()
	{
		return lanMulticastAddresses;
	}

	protected char[] makeExtraLANPorts()
	{
		return new char[0];
	}
	protected abstract IpAddressPair makeLANMulticastIPs();
	protected abstract char makeDefaultPort();
}
