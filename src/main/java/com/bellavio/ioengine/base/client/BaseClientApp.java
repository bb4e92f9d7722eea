package com.bellavio.ioengine.base.client;

import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.Stopwatch;
import com.bellavio.helpers.WeirdException;
import com.bellavio.helpers.WrapException;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.async.TaskBase;
import com.bellavio.helpers.async.Ticker;
import com.bellavio.helpers.event.Event;
import com.bellavio.helpers.event.EventSource;
import com.bellavio.helpers.io.DataHelper;
import com.bellavio.helpers.localizer.TextWithArguments;
import com.bellavio.helpers.network.IpPort;
import com.bellavio.helpers.network.LocalConnection;
import com.bellavio.helpers.network.StreamPair;
import com.bellavio.helpers.network.tcp.TcpConnecter;
import com.bellavio.helpers.network.tcp.TcpOptions;
import com.bellavio.ioengine.base.NetworkActor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;

/**
 * Basis für eine Client-Applikation, welche sich mit einem Server verbinden kann.
 */
public abstract class BaseClientApp extends NetworkActor {
	public static final String CONNECTING_FAILED = "ConnectingFailed";
	public static final String CONNECT_ARGUMENTS = "InvalidConnectArguments";
	public static final String UNKNOWN_HOST = "UnknownHost";
	public static final String NETWORK_FAILED = "NetworkFail";
	public static final String UNKNOWN_SERVER_REASON = "UnknownServerReason";
	public static final String CANCELLED = "Cancelled";
	public static final String GENERIC = "Generic";

	private final DataHelper Dh = new DataHelper();
	protected final DataOutputStream Net = Dh.Stream;
	protected final Ticker ticker;
	protected TaskBase<?> _connecter;
	protected long _swTimeout;

	private final EventSource _connectionStateChanged = new EventSource();
	public final Event ConnectionStateChanged = _connectionStateChanged.Event;

	protected BaseClientApp() {
		super();
		connectionState = ConnectionState.NOT_CONNECTED;

		this.ticker = new Ticker("Client Ticker", getTicksPerSecond(), this::tick);
		// The ticker resyncs at least every second; at the default 60 ticks 2/60 ≈ 0.033 s, so 1
		// wins, and only below 2 ticks per second does the second term exceed 1.
		ticker.AutoSyncSeconds = Math.max(1, 2 / (double) getTicksPerSecond());
	}

	private void tick() {
		// Once the engine has stopped the ticker stops itself, so onTick is never called after
		// that point.
		if (wholeEngineStopped()) {
			this.ticker.stop();
			return;
		}
		onTick(Stopwatch.start());
	}

	/**
	 * Wie lange wird auf die Willkommensnachricht vom Server gewartet, bis die Verbindung abgebrochen wird?
	 * @return Die Zeit in Sekunden - Standard 10
	 */
	protected double getTimeoutGreetingSeconds() {
   		return 10;
   	}

	/**
	 * Nach dem Verbindungsaufbau: In welchem Zeitintervall wird erwartet, dass Messages vom Server kommen, bis die Verbindung abgebrochen wird?
	 * @return Die Zeit in Sekunden - Standard 30
	 */
	protected double getTimeoutMessagesSeconds() {
		return 30;
	}

	/**
	 * Die gewünschte Anzahl Ticks pro Sekunde.
	 * Die Ausführungsintervall für die "onTick"-Methode
	 * @return Ticks pro Sekunde - standard 60.
	 */
	protected int getTicksPerSecond() { return 60; }

	/**
	 * Tick-Subroutine für den Client.
	 * @param swNow Tickzeit (per Stopwatch gemessen)
	 */
	protected void onTick(long swNow) {
		// Timeouts and network ticks only apply while waiting for the greeting or when ready;
		// other states are ignored here.
		if (connectionState == ConnectionState.WAIT_FOR_GREETING || connectionState == ConnectionState.READY) {
			// A local (piped) connection never times out; only socket connections are dropped once
			// the deadline passes.
			if (swNow > _swTimeout && !(_connection instanceof LocalConnection)) {
				getLogCategory().info("Server timed out");
				disconnect("Timeout");
			} else {
				networkTick();
			}
		}
	}

	protected abstract boolean wholeEngineStopped();

	/**
	 * Initialisiert die App und setzt sie für einen neuen Start zurück
	 */
	public void doInit() {
		init();
		reset();
	}

	/**
	 * Diese Methode MUSS aufgerufen werden, sobald wichtige Resourcen
	 * geladen sind! Startet den Ticker.
	 */
	public void onImportantLoaded() {
		ticker.start();
	}

	/**
	 * Initialisiert die App einmal
	 */
	protected void init()
	{
	}

	protected void reset() {
		_connection = null;
		_connecter = null;
	}



	/**
	 * Kann eine neue Verbindung aufgebaut werden?
	 * @return true wenn verbunden werden kann.
	 */
	public boolean isConnectable() {
		if (isUnconnected() && !isConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Prüft, ob sich der Client in einem Verbindungsaufbau-Vorgang befindet
	 * @return true wenn versucht wird zu verbinden
	 */
	public boolean isConnecting()
	{
		if (_connecter != null) {
			return true;
		}
		return false;
	}

	protected void doConnectStuff() {
		if (isConnected()) {
			throw new IllegalStateException("Already connected");
		}
		if (isConnecting()) {
			throw new IllegalStateException("Already connecting");
		}

		// Clears any leftover connection and connecter from a previous session before a new
		// attempt starts.
		reset();
	}

	/**
	 * Erzeugt einen lokalen 'Anschluss' zu sich selbst (kein Socket).
	 * In der Methode wird {@link #onConnected()} aufgerufen.
	 * @return Eine Connection zum Server.
	 */
	public StreamPair connectToSelf() {
		doConnectStuff();
		getLogCategory().info("Connecting to local server...");

		try {
			PipedOutputStream out = new PipedOutputStream();
			PipedInputStream in = new PipedInputStream();
			StreamPair locConClient = new StreamPair(out, in);
			// The pipes are cross-wired: what the client writes to out is read by the server from
			// serverIn, and what the server writes to serverOut arrives at the client's in.
			PipedOutputStream serverOut = new PipedOutputStream(in);
			PipedInputStream serverIn = new PipedInputStream(out);

			initializeLocalConnection(locConClient);
			StreamPair locConServer = new StreamPair(serverOut, serverIn);

			// Local connections skip resolving and onConnecting and go straight to waiting for the
			// greeting.
			onConnected();

			// The caller has to bind the server side of the pipe pair, otherwise the client never
			// gets a greeting.
			return locConServer;
		} catch (IOException e) {
			throw new WrapException(e);
		}
	}

	/**
	 * Baut eine Verbindung zum Server über die übergebene SocketAdresse auf.
	 * Bei Erfolg wird {@link #onConnected()} aufgerufen.
	 * @param address Die SocketAddress
	 */
	public void connect(SocketAddress address) {
		Misc.notNull(address);

		doConnectStuff();

		reset();
		doConnect(address);
	}

	/**
	 * Baut eine Verbindung zum Server über die übergebene IP-Adresse + Port auf.
	 * Bei Erfolg wird {@link #onConnected()} aufgerufen.
	 * @param target Adresse + Port als IpPort-Klasse
	 */
	public void connect(IpPort target) {
		Misc.notNull(target);

		doConnectStuff();

		getLogCategory().info("Resolving '" + target.IpAddress + "' ...");

		onResolving(target);
		// The resolve task is stored in _connecter, so isConnecting() is already true during name
		// resolution and abortConnect() can cancel it.
		_connecter = TcpConnecter.resolveAddressAsync(target.IpAddress).awaitAndContinue((r) -> {
			// Cleared before continuing; doConnect then stores the TCP task, so a successful
			// resolve goes straight into the connecting phase.
			_connecter = null;
			if (r.Exception != null) {
				onConnectFailed(r.Exception);
			} else {
				doConnect(new InetSocketAddress(r.Value, target.Port));
			}
		});
		// Fired after _connecter is set, so listeners already see isConnecting() as true.
		_connectionStateChanged.fire();
	}

	protected TcpOptions getTcpOptions() {
		// A copy is returned so subclasses can change options without modifying the shared default
		// instance.
		return TcpOptions.Default.copy();
	}

	protected void doConnect(SocketAddress address) {
		getLogCategory().info("Connecting to " + address.toString() + " ...");

		Task<TcpConnecter.Result> connecter = TcpConnecter.connectAsync(address, getTcpOptions());
		// Stored before onConnecting, so that callback and abortConnect() can see the running
		// attempt.
		this._connecter = connecter;

		onConnecting(address);

		connecter.awaitAndContinue((r) -> {
			// Cleared before the failure or success callbacks, so they observe isConnecting() as
			// false.
			this._connecter = null;
			if (r.Exception != null) {
				onConnectFailed(r.Exception);
			} else {
				try {
					initializeTcpConnection(r.Value);
					onConnected();
				} catch (WeirdException e) {
					onConnectFailed(e);
				}
			}
		});
	}

	/**
	 * Bricht den laufenden Verbindungsaufbau ab bzw. trennt eine bestehende Verbindung.
	 */
	public void abortConnect() {
		// Without a running attempt an existing connection is closed with the CANCELLED reason;
		// with nothing to abort this throws.
		if (_connecter == null) {
			if (isUnconnected()) {
				throw new IllegalStateException("Not connecting!");
			}
			disconnect(CANCELLED);
		} else {
			this._connecter.cancel();
			this._connecter = null;

			// A null exception makes getConnectFailedReason return CANCELLED.
			onConnectFailed(null);

			_connectionStateChanged.fire();
		}
	}

	/**
	 * Diese Methode wird aufgerufen, sobald der Verbindungsaufbau fehlgeschlagen ist.
	 * Sie erledigt {@link #getConnectFailedReason} und ruft {@link #onDisconnecting} auf.
	 * @param exception Die Exception, oder null wenn der Benutzer abgebrochen hat
	 */
	protected void onConnectFailed(Exception exception) {
		onDisconnecting(getConnectFailedReason(exception));
	}

	/**
	 * Wählt abhängig von der Exception die Grund-Message für den Disconnect.
	 * @param exception Die aufgetretene Exception
	 * @return Die Nachricht
	 */
	protected TextWithArguments getConnectFailedReason(Exception exception) {
		// Null means the user cancelled, never an error.
		if (exception == null) {
			getLogCategory().info("User cancelled the connecting.");
			return new TextWithArguments(CANCELLED);
		}
		getLogCategory().info("Could not connect: " + exception);
		if (exception instanceof UnknownHostException) {
			return new TextWithArguments(UNKNOWN_HOST, exception);
		}
		if (exception instanceof IllegalArgumentException) {
			return new TextWithArguments(CONNECT_ARGUMENTS, exception);
		}
		return new TextWithArguments(CONNECTING_FAILED, exception);
	}

	/**
	 * Wird aufgerufen, sobald die Verbindung steht; danach wird auf die Willkommensnachricht gewartet.
	 */
	protected void onConnected() {
		connectionState = ConnectionState.WAIT_FOR_GREETING;
		setTimeout(getTimeoutGreetingSeconds());
		_connectionStateChanged.fire();
	}

	protected void setTimeout(double timeoutSeconds) {
		// Absolute deadline in stopwatch units; with the default greeting timeout this is now plus
		// 10 s.
		_swTimeout = Stopwatch.start() + Stopwatch.fromSeconds(timeoutSeconds);
	}

	/**
	 * Diese Methode wird aufgerufen, sobald die Adressauflösung gestartet wird.
	 * @param target Das Ziel.
	 */
	protected abstract void onResolving(IpPort target);

	/**
	 * Diese Methode wird aufgerufen, sobald der Verbindungsaufbau mit dem Server beginnt.
	 * Bei einem lokalen Server wird diese Methode nicht aufgerufen!
	 * @param address Die SocketAddress, mit der versucht wird, sich zu verbinden (TCP)
	 */
	protected abstract void onConnecting(SocketAddress address);

	protected void send() {
		send(Dh.finish());
	}

	/**
	 * Lässt den Benutzer ausloggen
	 */
	public void quit() {
		userDisconnect("Quit");
	}

	/**
	 * Diese Methode deckt sowohl Disconnect als auch AbortConnect ab.
	 */
	public void disconnect() {
		userDisconnect(GENERIC);
	}

	/**
	 * Erledigt das Disconnecting aus der <code>quit</code> & <code>disconnect</code>-Methode.
	 * Wenn beim Disconnect der 'Quit'-Grund übergeben wurde, wird eine Disconnect-Message gesendet.
	 */
	protected void userDisconnect(String quitReason) {
		// A running attempt has priority: it is cancelled even if an old connection state is still
		// present.
		if (_connecter != null) {
			abortConnect();
		} else if (isUnconnected()) {
			getLogCategory().info("Not connected.");
		} else {
			disconnect(quitReason);
		}
	}

	@Override
	protected String getNetworkName() {
		return "Client";
	}

	protected void onDisconnecting(TextWithArguments reason) {
		// The quit message is sent before listeners are notified, while the connection is still
		// open.
		if (reason.Text == "Quit") {
			sendQuitMessage();
		}

		_connectionStateChanged.fire();
	}

	@Override
	protected void handleDisconnecting(TextWithArguments reason) {
		onDisconnecting(reason);
		super.handleDisconnecting(reason);
	}

	@Override
	protected byte[] tryGetDisconnectedMessage(TextWithArguments reason) {
		// For Quit an empty disconnect message is returned instead of null.
		return reason.Text == "Quit" ? Misc.EMPTYBYTES : null;
	}

	protected void onGreetingReceived() {
		// From here on the longer message timeout (default 30 s) applies instead of the greeting
		// timeout.
		setTimeout(getTimeoutMessagesSeconds());
		connectionState = ConnectionState.READY;

		_connectionStateChanged.fire();
	}

	/**
	 * Diese Methode müssen Sie implementieren, um das ordnungsgemäße "ausloggen" eines Clients durchzuführen.
	 * Sie wird beim Trennen mit dem Grund 'Quit' aufgerufen.
	 */
	protected abstract void sendQuitMessage();

	@Override
	protected String getPeerName() {
		return "Server";
	}

	@Override
	protected String getPrefix() {
		return "Client";
	}

	@Override
	protected Log.Category getLogCategory() {
		return Log.Client;
	}

	/**
	 * Deinitialisiert den Client
	 */
	public void shutdown() {
		// Only an existing connection sends a quit; the ticker is stopped in every case.
		if (isConnected()) {
			quit();
		}
		this.ticker.stop();
	}


}
