package com.bellavio.helpers.network.util;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MiscLINQ;
import com.bellavio.helpers.WrapException;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class MiscNet {
	private MiscNet() {}
	
	private static final Object lockWarmup = new Object();
	private static boolean warmedUp = false;
	
	/**
	 * Initializes Socket and ServerSocket once by connecting a socket
	 * to a local server socket. Any failure is ignored.
	 */
	public static void ensureNetworkingWarmupIsDone() {
		synchronized (lockWarmup) {
			if(warmedUp) return;
			// Set before the attempt, so a failed warmup is never retried.
			warmedUp = true;
			
			Misc.runUninterruptable("Warmup Networking hack", () -> {
				try {
					System.out.println("Warming up Socket & co.");
					try (ServerSocket serverSocket = new ServerSocket()) {
						serverSocket.bind(null); //bind to an arbitrary port
						try(Socket socket = new Socket()){
							// Closes the socket after 0.1 seconds if connect hangs.
							Misc.createCloseTimeout(socket, 0.1);
							socket.connect(serverSocket.getLocalSocketAddress());
						}
					}
				}
				catch (IOException ignored) {
				}
				catch (Exception ignored) {
				}
			});
		}
	}
	
	private static Stream<NetworkInterface> probableNetworkInterfaces(boolean mustSupportMulticast) throws SocketException {
		// isUp and friends throw checked SocketException; WrapException carries it through the
		// stream lambda, and the public methods unwrap it.
		return MiscLINQ.stream(NetworkInterface.getNetworkInterfaces())
				.filter(x -> WrapException.enforce(() ->
						(x.isUp () &&
						!x.isLoopback () &&
						(!mustSupportMulticast || x.supportsMulticast())))
				);
	}
	
	/**
	 * Searches for an active NetworkInterface which matches the following attributes:<br>
	 * - it's not down<br>
	 * - it's not a loopback device<br>
	 *
	 * @param mustSupportMulticast if true only searches for NetworkInterfaces supporting multicast
	 * @return a list of possible interfaces
	 * @throws SocketException if an I/O error occurs while detecting
	 * the interfaces
	 */
	public static List<NetworkInterface> getProbableNetworkInterfaces(boolean mustSupportMulticast) throws SocketException {
		//unwrap WrapException
		try { return probableNetworkInterfaces(mustSupportMulticast).collect(Collectors.toList()); }
		catch(WrapException ex) {
			Throwable cause = ex.getCause();
			if(cause instanceof SocketException)
				throw (SocketException) cause;
			else throw ex;
		}
	}
	
	/**
	 * Searches for an active NetworkInterface which matches the following attributes:<br>
	 * - it's not down<br>
	 * - it's not a loopback device<br>
	 *
	 * @param mustSupportMulticast if true only searches for NetworkInterfaces supporting multicast
	 * @return the first matching NetworkInterface
	 * @throws SocketException if an I/O error occurs while detecting
	 * the interfaces or no suitable interface has been found
	 */
	public static NetworkInterface getMostLikelyNetworkInterface(boolean mustSupportMulticast) throws SocketException {
		//unwrap WrapException
		try {
			Optional<NetworkInterface> result = probableNetworkInterfaces(mustSupportMulticast).findFirst();
			// An empty result is reported as SocketException so callers handle one failure type.
			if(!result.isPresent()) throw new SocketException("No network interface found");
			return result.get();
		}
		catch (WrapException ex) {
			Throwable cause = ex.getCause();
			if(cause instanceof SocketException)
				throw (SocketException) cause;
			else throw ex;
		}
	}
}
