package com.bellavio.helpers.network.tcp;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.WeirdException;
import com.bellavio.helpers.network.IInetConnection;
import com.bellavio.helpers.network.ReceivingCallback;
import com.bellavio.helpers.network.StreamConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * Object-adapter to a TCP connection
 */
public final class TcpConnection extends StreamConnection implements IInetConnection {

	private Socket socket;

	/**
	 * Instanciates a new object from the extistring tcp socket with default settings
	 * 
	 * @param socket extisting tcp socket
	 * @throws WeirdException the socket is in an incorrect state
	 */
	public TcpConnection(Socket socket) throws WeirdException {
		this(socket, null, true, null);
	}
	

	/**
	 * Instanciates a new object from the extistring tcp socket with the specified receive callback and default settings
	 * 
	 * @param socket extisting tcp socket
	 * @param receive callback to be called whenever new data were received or null
	 * @throws WeirdException the socket is in an incorrect state
	 */
	public TcpConnection(Socket socket, ReceivingCallback receive) throws WeirdException {
		this(socket, receive, true, null);
	}

	/**
	 * Instanciates a new object from the extistring tcp socket with the specified receive callback and default settings
	 * 
	 * @param socket extisting tcp socket
	 * @param receive callback to be called whenever new data were received or null
	 * @param debugID prefix for the debug/log messages or null
	 * @throws WeirdException the socket is in an incorrect state
	 */
	public TcpConnection(Socket socket, ReceivingCallback receive, String debugID) throws WeirdException {
		this(socket, receive, true, debugID);
	}
	

	/**
	 * Instanciates a new object from the extistring tcp socket with the specified receive callback and specified in/out buffering
	 * 
	 * @param socket extisting tcp socket
	 * @param receive callback to be called whenever new data were received or null
	 * @param buffering if the in/out streams shall be buffered
	 * @param debugID prefix for the debug/log messages or null
	 * @throws WeirdException the socket is in an incorrect state
	 */
	public TcpConnection(Socket socket, ReceivingCallback receive, boolean buffering, String debugID) throws WeirdException {
		// A null socket is rejected here, so the remote and local getters can use socket without a
		// null check.
		Misc.notNull(socket);
		this.socket = socket;

		// The prefix is set first so any logging during initialize already carries it.
		setPrefix(debugID);
		InputStream in;
		OutputStream out;
		// Getting the streams fails once the socket is closed or not connected; the socket is then
		// closed and the failure rethrown, so a half-built connection never keeps it open.
		try {
			in = socket.getInputStream();
			out = socket.getOutputStream();
			// The buffered output only sends once it is flushed, so writers must flush to
			// transmit.
			if (buffering) {
				in = new BufferedInputStream(in);
				out = new BufferedOutputStream(out);
			}
		}
		catch (IOException ex) {
			Misc.forceClose(socket);
			throw new WeirdException("Socket already closed", ex);
		}
		// initialize receives the possibly buffered streams and the receive callback, which may be
		// null.
		initialize(in, out, receive);
	}
	

	/**
	 * Only closes the read stream so only the receiving ability of this objects is disposed
	 */
	@Override
	protected void closeReceiverOnly() {
		if (socket != null) {
			// Only the input side is shut down, so outgoing data can still be written; an error
			// here is ignored.
			try {socket.shutdownInput();} catch (IOException e){};
		}
	}

	/**
	 * Closes all streams and the socket
	 */
	@Override
	protected void onClose() {
		// The streams are closed by super.onClose before the socket itself is closed.
		super.onClose();
		Misc.forceClose(socket);
	}


	@Override
	public int getRemotePort() {
		return socket.getPort();
	}
	@Override
	public InetAddress getRemoteAddress() {
		return socket.getInetAddress();
	}
	@Override
	public SocketAddress getRemotePeer() {
		return socket.getRemoteSocketAddress();
	}
	@Override
	public InetAddress getLocalAddress() {
		return socket.getLocalAddress();
	}
	@Override
	public SocketAddress getLocalPeer() {
		return socket.getLocalSocketAddress();
	}
	@Override
	public int getLocalPort() {
		return socket.getLocalPort();
	}
}
