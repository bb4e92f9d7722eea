package com.bellavio.helpers.network.tcp;

import com.bellavio.helpers.WrapException;
import com.bellavio.helpers.network.MiscNet;

import java.net.Socket;

/**
 * Tune options for opening a new TCP connection
 */
public final class TcpOptions implements Cloneable {
	/**
	 * Default TCP connection settings
	 */
	public static final TcpOptions Default = new TcpOptions();
	
	static {
		// Default is shared by every caller, so changing its fields changes the default for all
		// connections; use copy() for custom settings.
		Default.Nodelay = true;
		Default.TurnOffLinger = true;
		Default.LowLatencyHint = true;
		
		Default.Reuse = true;
	}
	
	/**
	 * Enables or disables nodelay
	 */
	public Boolean Nodelay;
	/**
	 * Shall linger be turned off
	 */
	public boolean TurnOffLinger;
	/**
	 * If socket shall be advised to get a low latency
	 */
	public boolean LowLatencyHint;
	/**
	 * Socket reuse
	 */
	public Boolean Reuse;


	
	public TcpOptions() {
	}

	/**
	 * Tries to apply all given options
	 * 
	 * @param socket socket to be applied
	 * @return true if all options was applied and accepted
	 */
	public boolean tryApply(Socket socket) {
		boolean ok = true;
		if (Nodelay != null)
			ok = ok & MiscNet.trySetTcpNodelay(socket, Nodelay);
		if (TurnOffLinger)
			ok = ok & MiscNet.tryDisableLinger(socket);
		if (LowLatencyHint)
			MiscNet.setLowLatency(socket);

		if (Reuse != null)
			ok = ok & MiscNet.trySetReuse(socket, Reuse);
		
		return ok;
	}
	
	public TcpOptions copy() {
		try {
			// clone() is a shallow field copy; every field here is a primitive or an immutable
			// Boolean, so the copy is independent of the original.
			return (TcpOptions) clone();
		}
		catch (CloneNotSupportedException e) {
			throw new WrapException(e);
		}
	}
}
