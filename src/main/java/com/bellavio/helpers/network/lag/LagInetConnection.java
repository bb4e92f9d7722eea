/*
 * Adds endpoint queries to the lag wrapper by passing each one to the wrapped connection, so they
 * work only after initialize has set it.
 */
package com.bellavio.helpers.network.lag;

import com.bellavio.helpers.network.IInetConnection;
import com.bellavio.helpers.network.ReceivingCallback;

import java.net.InetAddress;
import java.net.SocketAddress;

/** Slow connection to simulate lags */
public class LagInetConnection extends LagConnection<IInetConnection>
		implements
		IInetConnection {

	/**
	 * Creates a new instance
	 * @param receivingCallback The method to call when receiving a message
	 */
	public LagInetConnection(ReceivingCallback receivingCallback) {
		super(receivingCallback);
	}

	/**
	 * These addresses and ports come from the wrapped connection, not from the internal pipe used
	 * for delayed delivery.
	 */
	@Override
	public InetAddress getRemoteAddress() { return this._wrappedConnection.getRemoteAddress(); }

	@Override
	public int getRemotePort() { return this._wrappedConnection.getRemotePort(); }

	@Override
	public SocketAddress getRemotePeer() { return this._wrappedConnection.getRemotePeer(); }

	@Override
	public InetAddress getLocalAddress() { return this._wrappedConnection.getLocalAddress(); }

	@Override
	public int getLocalPort() { return this._wrappedConnection.getLocalPort(); }

	@Override
	public SocketAddress getLocalPeer() { return this._wrappedConnection.getLocalPeer(); }
}
