package com.bellavio.helpers.network.tcp;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.async.SubProcess;
import com.bellavio.helpers.async.VTask;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Listens on a TCP port for incoming connections and hands each as socket instance to a handler
 */
public final class TcpListener implements IDisposable {
	
	/**
	 * Last worker for the tcp port listener
	 */
	private ListenerWorker lastWorker;
	
	/**
	 * Last previously or currently listening port or zero if {@link #start} was never called
	 */
	private char currentPort = 0;
	
	/**
	 * Handler for the accept connections
	 * first param is connected socket and shall not be closed
	 * second param contains the continuing callback that has to be called when the handler is finished with it's process
	 */
	private final BiConsumer<Socket, Runnable> handler;
	
	/**
	 * Options to apply on all accepted sockets
	 */
	public TcpOptions Options = TcpOptions.Default;
	
	/**
	 * Backlog for new connections to defer
	 */
	public int Backlog = 3;
	
	/**
	 * When an IO error occures while listening, the server socket is closed and the error handler is called
	 */
	public Consumer<IOException> ErrorHandler;
	
	/**
	 * Instances a new tcp listener for asynchronous server behaviour
	 * 
	 * @param handler handler of new connections, parameters: socket on callee ownership, continuer to be fired when first param socket can be closed
	 */
	public TcpListener(BiConsumer<Socket, Runnable> handler) {
		this.handler = Misc.notNull(handler);
	}
	
	/**
	 * Instances a new tcp listener for asynchronous server behaviour
	 * 
	 * @param handler if a new connection occures and a new task shall be started with that connection
	 */
	public TcpListener(Function<Socket, VTask> handler) {
		Misc.notNull(handler);
		this.handler = (socket, continuer) -> {
			// The continuer runs only after the VTask returned for this socket finishes.
			handler.apply(socket).await(continuer);
		};
	}

	/**
	 * Instances a new tcp listener for synchronous server behaviour
	 * 
	 * @param handler handler of new connections. When the socket can be disposed, the function has to end
	 */
	public TcpListener(Consumer<Socket> handler) {
		Misc.notNull(handler);
		this.handler = (socket, continuer) -> {
			try {
				// finally makes the continuer run even when the handler throws, so the accept loop
				// never stays blocked.
				handler.accept(socket);
			}
			finally {
				continuer.run();
			}
		};
	}
	
	/**
	 * Tries to listen on the specified port for new connections and logs errors
	 * 
	 * @param forceAddr ip address to force or null for Anyaddress
	 * @param port to bind to
	 * @return if the start operation succeeded or errors occured
	 */
	public boolean tryStart(InetAddress forceAddr, char port) {
		try {
			start(forceAddr, port);
			return true;
		}
		catch (IOException ex) {
			String message = ex.getMessage();
			// A port already in use is common enough that only its message is logged; any other
			// failure is logged with its full stack trace.
			if (message != null && message.startsWith("Address already in use"))
				Log.Server.error("TcpListener could not start (" + message + ")");
			else
				Log.Server.errorFull("TcpListener could not start", ex);
			return false;
		}
	}
	/**
	 * Listens on the specified port for new connections
	 * 
	 * @param forceAddr ip address to force or null for Anyaddress
	 * @param port port to bind to
	 * @throws IOException if the worker could not be started
	 */
	public void start(InetAddress forceAddr, char port) throws IOException {
		// Calling start again on the same port does nothing; a different port stops the old
		// listener first.
		if (isRunning()) {
			if (currentPort == port)
				// already listening
				return;
			// wrong port 
			stop();
		}
		
		currentPort = port;

		ServerSocket server = new ServerSocket();
		// Address reuse has to be set before bind to have any effect.
		if (Options!=null && Options.Reuse!=null)
			server.setReuseAddress(Options.Reuse);
		
		try {
			server.bind(new InetSocketAddress(forceAddr, port), Backlog);
			// The bound port is read back, so binding to port 0 stores the port the system
			// actually chose.
			currentPort = (char) server.getLocalPort();
			lastWorker = new ListenerWorker(server);
		}
		catch (Throwable t) {
			Misc.forceClose(server);
			throw t;
		}
	}
	
	/**
	 * Gets the last or current port
	 * @return the last or current port
	 */
	public char getPort() {
		return currentPort;
	}
	
	/**
	 * Get if tcp listener is running
	 * @return if tcp listener is running
	 */
	public boolean isRunning() {
		if (lastWorker != null)
			return true;
		return false;
	}
	/**
	 * Stops the listen operation
	 */
	public void stop() {
		if (lastWorker != null) {
			lastWorker.end();
			// Setting lastWorker to null is what makes isRunning false, and this also affects
			// connections already accepted but not yet dispatched.
			lastWorker = null;
		}
	}
	/**
	 * Same as {@link #stop()}
	 */
	@Override
	public void dispose() {
		stop();
	}

	private class ListenerWorker extends SubProcess {
		private final ServerSocket server;
		ListenerWorker(ServerSocket server) {
			this.server = server;
			start("TcpListener " + server.getLocalSocketAddress(), () -> {
				try {
					while (!Thread.interrupted()) {
						Socket client = server.accept();
						// The accept loop waits until each connection's handler calls its
						// continuer, so connections are handled one at a time, and further clients
						// wait in the backlog.
						_dispatcher.dispatchCreateWaiter((continuer) -> {
							// stop may have run while this connection was waiting; the client is
							// then closed and the continuer still runs so the loop is not left
							// blocked.
							if (isRunning()) {
								preHandle(client, continuer);
							}
							else {
								Misc.forceClose(client);
								continuer.run();
							}
						})
						.waitBlockingInterruptible();
					}
				}
				catch (IOException ex) {
					Misc.forceClose(server);
					// State changes and the error callback are posted to the dispatcher instead of
					// running on the accept thread.
					post(() -> {
						lastWorker = null;
						if (ErrorHandler == null)
							_dispatcher.handleUnhandledException(ex);
						else
							ErrorHandler.accept(ex);
					});
				}
				catch (InterruptedException e) {
				}
			});
		}
		@Override
		protected void onEnd() {
			super.onEnd();
			// Closing the server socket makes a blocked accept() throw, which ends the loop.
			Misc.forceClose(server);
		}
	}

	/**
	 * Processes new socket before handling on the handler callback
	 * 
	 * @param socket new incoming connection
	 */
	private void preHandle(Socket socket, Runnable continuer) {
		// Options is read once into a local so that a concurrent change cannot take effect between
		// the null check and the use.
		TcpOptions options = Options;
		if (options != null) {
			options.tryApply(socket);
		}
		handler.accept(socket, continuer);
	}
}
