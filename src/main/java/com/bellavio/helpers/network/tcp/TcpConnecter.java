package com.bellavio.helpers.network.tcp;

import com.bellavio.helpers.FailableResult;
import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.async.TaskWorker;
import com.bellavio.helpers.network.IpPort;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

/**
 * Static class that contains method to open a outgoing TCP connection
 */
public final class TcpConnecter {
	/**
	 * Asynchronously resolves a uri
	 * 
	 * @param address uri to resolve
	 * @return the task, return value contains the desired IpAddress or the resolve exception
	 */
	public static Task<ResolveResult> resolveAddressAsync(String address) {
		return new TaskWorker<ResolveResult>("IP address resolver") {
			@Override
			protected ResolveResult doWork() {
				try {
					// InetAddress.getByName blocks until resolution finishes, which is why it runs
					// on a worker instead of the caller's thread.
					return new ResolveResult(InetAddress.getByName(address));
				}
				catch (UnknownHostException e) {
					// A failed lookup is logged and returned, not thrown, so the task always
					// completes with a ResolveResult.
					Log.Client.error("Cannot resolve IP address '" + address + "': " + e);
					return new ResolveResult(e);
				}
			}
		}.startTask();
	}
	
	/**
	 * Result of a uri resolve. Contains either the desired IpAddress or the resolve exception
	 */
	public static class ResolveResult extends FailableResult<InetAddress, UnknownHostException> {
		public ResolveResult(InetAddress value) {
			super(value);
		}
		public ResolveResult(UnknownHostException exception) {
			super(exception);
		}
	}
	/**
	 * Result of a TCP connect operation. Contains either the connected socket or the connect exception
	 */
	public static class Result extends FailableResult<Socket, Exception> {
		public Result(Socket value) {
			super(value);
		}
		public Result(Exception exception) {
			super(exception);
		}
	}
	
	/**
	 * Resolves the specified ip address and connects to it via tcp. Default options are applied
	 * @param ip ip address of the remote host
	 * @param port tcp port of the remote host
	 * @return task contains the desired socket as result value
	 */
	public static Task<Result> connectAsync(String ip, char port) {
		return connectAsync(new IpPort(ip,port), TcpOptions.Default);
	}

	/**
	 * Resolves the specified ip address and connects to it via tcp.
	 * @param ip ip address of the remote host
	 * @param port tcp port of the remote host
	 * @param options options to apply to the connected socket
	 * @return task contains the desired socket as result value
	 */
	public static Task<Result> connectAsync(String ip, char port, TcpOptions options) {
		return connectAsync(new IpPort(ip, port), options);
	}

	/**
	 * Resolves the specified remote and connects to it via tcp.
	 * @param target target destination
	 * @param options options to apply to the connected socket
	 * @return task contains the desired socket as result value
	 */
	public static Task<Result> connectAsync(IpPort target, TcpOptions options) {
		// The connect step starts only after resolving finishes; a failed lookup is handed on as a
		// Result carrying the UnknownHostException, and no socket is created.
		return resolveAddressAsync(target.IpAddress).awaitAndContinueTask((ResolveResult resolve) -> {
			if (resolve.Exception != null)
				return new Task<>(new Result(resolve.Exception));
			return connectAsync(resolve.Value, target.Port, options);
		});
	}
	
	
	/**
	 * Connects to the specified ip address via tcp. Default options are applied
	 * @param address ip address of the remote host
	 * @param port tcp port of the remote host
	 * @return task contains the desired socket as result value
	 */
	public static Task<Result> connectAsync(InetAddress address, char port) {
		return connectAsync(address, port, TcpOptions.Default);
	}
/**
 * Connects to the specified ip address via tcp.
 * @param address ip address of the remote host
 * @param port tcp port of the remote host
 * @param options options to apply to the connected socket
 * @return task contains the desired socket as result value
 */
	public static Task<Result> connectAsync(InetAddress address, char port, TcpOptions options) {
		return connectAsync(address, port, null, options);
	}
	
	/**
	 * Connects to the specified socket address via tcp.
	 * @param address address to connect to
	 * @param options options to apply to the connected socket
	 * @return task contains the desired socket as result value
	 */
	public static Task<Result> connectAsync(SocketAddress address, TcpOptions options) {
		// The port is ignored because fullAddress is non-null, so '\0' only fills the parameter.
		return connectAsync(null, '\0', address, options);
	}

	/**
	 * Used internally by other connect(); fullAddress is used if set, otherwise address and port
	 */
	private static Task<Result> connectAsync(InetAddress address, char port, SocketAddress fullAddress, TcpOptions options) {
		return new TaskWorker<Result>("Connecter") {
			// The socket is created with the worker so cancel and abort can close it even while
			// connect() is still blocking.
			private final Socket socket = new Socket();
			@Override
			protected void handleCancelled(Result result) {
				Misc.forceClose(socket);
			}
			@Override
			protected Result doWork() {
				try {
					// Options go on before connect() because some of them, such as reuse, have to
					// be set before the socket is bound.
					if (options != null)
						options.tryApply(socket);
					// A char port covers 0..65535, which is exactly the TCP port range, so
					// InetSocketAddress never rejects it for range.
					socket.connect(fullAddress == null ? new InetSocketAddress(address, port) : fullAddress);
					return new Result(socket);
				}
				catch (IllegalArgumentException | IOException ex) {
					return new Result(ex);
				}
			}
			@Override
			protected void onAbort() {
				super.onAbort();
				// Closing the socket makes a blocked connect() fail at once, so the worker thread
				// is not left waiting.
				handleCancelled(null);
			}
		}.startTask();
	}
	
	private TcpConnecter() {
	}


}
