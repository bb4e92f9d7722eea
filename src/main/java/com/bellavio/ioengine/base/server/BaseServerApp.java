/*
 * Runs a network server that accepts TCP sockets and in-process connections, keeps their clients
 * in a list sorted by slot, and drives them from a fixed-rate ticker. The constructor wires the
 * listener callback and the ticker. initialize() must run the subclass setup before start().
 * start() clears the clients, starts ticking and opens the listener at once only for dedicated
 * servers; otherwise networkMayNowStart() opens it later. Each tick runs every client's
 * clientTick, drops unconnected clients, then calls serverTick. Incoming sockets pass ban, slot
 * and subclass checks before a client is created, bound and added.
 */
package com.bellavio.ioengine.base.server;

import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MiscLINQ;
import com.bellavio.helpers.Stopwatch;
import com.bellavio.helpers.WeirdException;
import com.bellavio.helpers.WrapException;
import com.bellavio.helpers.async.Ticker;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.io.DataHelper;
import com.bellavio.helpers.localizer.TextWithArguments;
import com.bellavio.helpers.network.StreamPair;
import com.bellavio.helpers.network.tcp.TcpConnection;
import com.bellavio.helpers.network.tcp.TcpListener;
import com.bellavio.helpers.network.tcp.TcpOptions;
import com.bellavio.helpers.network.util.NetworkMessage;
import com.bellavio.ioengine.base.NetworkActor;
import lombok.SneakyThrows;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * C is the concrete client type, whose own type parameter refers back to a server for the same C.
 */
public abstract class BaseServerApp<C extends BaseClient<? extends BaseServerApp<C>>> {

    /**
     * Checked on every incoming socket by canNotAddNewClientBecause; kickIP also tells each kicked
     * client whether its address is in this set.
     */
    protected final Set<InetAddress> bannedIPs = new HashSet();

    /**
     * Shared buffer: sendToAll(NetworkMessage) writes a message into Net, and Dh.finish() yields
     * the bytes that go to every client.
     */
    protected final DataHelper Dh = new DataHelper();

    protected final DataOutputStream Net = Dh.Stream;

    private final Ticker ticker;

    private final TcpListener serverListener;

    protected InetAddress _hostAddress;

    /**
     * addClient keeps this sorted by slot id, which tryGetFreeSlot and tryGetLocalClient depend
     * on.
     */
    protected final List<C> _clients = new ArrayList<>();

    protected String serverName;

    protected long sw_start;

    protected boolean dedicated;

    protected boolean networkFailed;

    protected boolean stopping;

    /**
     * Held as an unsigned 16-bit char (0 to 65535) and cast to int when logged or returned.
     */
    protected char port;

    protected boolean running;

    protected boolean network;

    protected boolean networkStarted;

    protected boolean hasLaggers;
    /**
     * True while no client is fully connected; recomputed by checkEmpty and used by sendToAll to
     * skip work.
     */
    private boolean empty = true;

    /**
     * Set by initialize() and cleared by stop() or tryStop(); start() refuses to run while it is
     * false.
     */
    private boolean initialized = false;

    /**
     * At the default of 30, the ticker period is 1/30 s, about 33 ms.
     */
    private double ticksPerSecond = 30.0;

    /**
     * True only while tick walks _clients; addClient throws and removeClient does nothing while it
     * is set, so the loop's iterator stays valid.
     */
    private boolean _inTick;

    /**
     * Duration of the last tick in milliseconds; volatile so readers on other threads see the
     * latest write.
     */
    public volatile long ms_serverTickTime;

    /**
     * Bytes and packets sent by the local-owner client, or 0 when the first client is not local;
     * updated each running tick.
     */
    public volatile long firstClientSentBytes;

    public volatile long firstClientSentPackets;

    /**
     * The listener calls onConnectAsync for each accepted socket. setTicker then applies the sync
     * interval and period derived from ticksPerSecond.
     */
    public BaseServerApp() {
        this.serverListener = new TcpListener(this::onConnectAsync);
        this.ticker = new Ticker("Server Ticker", this.getTicksPerSecond(), this::tick);
        this.setTicker();
    }

    private void tick() {
        long sw_tick = Stopwatch.start();

        // Once the engine reports it is stopped, the ticker stops itself, and no tick time is
        // recorded for this call.
        if (wholeEngineStopped()) {
            this.ticker.stop();
            return;
        }

        if (this.running) {
            this.hasLaggers = false;
            
            // An explicit iterator lets clients that report unconnected be removed during the
            // loop.
            Iterator<C> iter = _clients.iterator();
            this._inTick = true;
            while (iter.hasNext()) {
                C client = iter.next();
                client.clientTick(sw_tick);

                // hasLaggers ends up true if at least one fully connected client still needs time.
                if (client.isFullyConnected() && client.needsTime()) {
                    this.hasLaggers = true;
                }
                if (client.isUnconnected()) {
                    iter.remove();
                    // Each removal can leave no fully connected clients, so empty is refreshed
                    // straight away.
                    this.checkEmpty();
                }
            }
            this._inTick = false;
            this.serverTick();
            
            C localClient = tryGetLocalClient(false);
            this.firstClientSentBytes = localClient == null ? 0 : localClient.getBytesSent();
            this.firstClientSentPackets = localClient == null ? 0 : localClient.getPacketsSent();
        }

        this.ms_serverTickTime = Stopwatch.getMillis(sw_tick);
    }

    /**
     * Only the first list entry is checked. connectLocal gives the local client slot 0, so after
     * sorting it sits first.
     */
    public C tryGetLocalClient(boolean mustBeFullyConnected) {
        var client = MiscLINQ.firstOrDefault(_clients);
        
        if(client != null && client.isLocalOwner() && (!mustBeFullyConnected || client.isFullyConnected())) {
            return client;
        } else { //If not local client
            return null;
        }
    }

    private void setTicker() {
        // At 30 tps, 2/30 is about 0.067, so the sync interval is 2 s. It grows past 2 only below
        // 1 tps; for example, 0.5 tps gives 4 s.
        this.ticker.AutoSyncSeconds = Math.max(2, 2d / this.ticksPerSecond);
        this.ticker.setTicksPerSecond(this.ticksPerSecond, 1d / this.ticksPerSecond);
    }

    public final double getTicksPerSecond() {
        return this.ticksPerSecond;
    }

    /**
     * Rounds up, so 0.5 s at 30 tps gives 15 ticks and 0.01 s gives ceil(0.3) = 1 tick.
     */
    public int getSecondsInTicks(double seconds) {
        return (int) Math.ceil(seconds * ticksPerSecond);
    }

    public double getSecondsPerTick() {
        return 1 / this.ticksPerSecond;
    }

    public void setTicksPerSecond(double newTPS) {
        // Exact double comparison; the ticker is reconfigured only when the rate actually changes.
        if (newTPS != this.ticksPerSecond) {
            this.ticksPerSecond = newTPS;
            this.setTicker();
        }
    }

    protected abstract boolean wholeEngineStopped();

    protected C tryFindClient(int slotId) {
        return MiscLINQ.firstOrDefault(_clients, x -> x.isConnected() && x.getSlotId() == slotId);
    }

    protected abstract void serverTick();

    //<editor-fold desc="Setters and getters">

    public void setPort(char port) {
        this.port = port;

        // Reopens the listener only if it was already started on a running server; otherwise the
        // new port takes effect at the next startNetwork.
        if (this.isRunning() && networkStarted) {
            this.startNetwork();
        }

    }

    public int getPort() {
        return port;
    }

    public TcpOptions getTcpOptions() {
        return TcpOptions.Default.copy();
    }

    /**
     * Affects only the clients that are fully connected now; flushMessages later pushes out what
     * non-sending clients have buffered.
     */
    public void setBufferMessages(boolean buffer) {
        for (C c : this._clients) {
            if (c.isFullyConnected()) {
                c.setSending(!buffer);
            }
        }
    }

    public void flushMessages() {
        for (C c : this._clients) {
            if (c.isFullyConnected()) {

                if (!c.isSending()) {
                    c.flushMessages();
                }

            }
        }
    }

    private void deInit() {
        this.initialized = false;
    }

    /**
     * Either way the server must be initialized again before the next start().
     */
    public void tryStop() {
        if (this.isRunning()) {
            this.stop();
        }
        else {
            this.deInit();
        }
    }

    public void stop() {
        // deInit runs before the running check, so even a stop on an idle server requires
        // initialize() again.
        this.deInit();

        if (!running) {
            Log.Server.info("Not running");
            return;
        }
        this.running = false;
        this.stopping = true;

        Log.Server.info("Stopping server...");

        this.onStopping();

        // The listener stops before clients are disconnected, so no new socket is accepted while
        // the list is emptied.
        this.serverListener.stop();

        this.ticker.stop();

        // Iterates over a copy, so the loop is unaffected if disconnecting a client changes
        // _clients.
        for (C client : new ArrayList<>(_clients)) {
            client.disconnect(new TextWithArguments("Serverstop"));
        }

        this.stopping = false;

    }

    protected void onStopping() {
    }

    public void setForceIP(InetAddress hostAddress) {
        this._hostAddress = hostAddress;
    }

    public boolean addBan(InetAddress addr) {
        return this.bannedIPs.add(addr);
    }

    public boolean unban(InetAddress addr) {
        return this.bannedIPs.remove(addr);
    }

    public InetAddress[] getBanList() {
        // Returns a snapshot array; later bans or unbans do not change it.
        return this.bannedIPs.toArray(new InetAddress[this.bannedIPs.size()]);
    }

    public void clearBanList() {
        this.bannedIPs.clear();
    }

    public void kickIP(InetAddress ip) {
        // A null address matches no client and is ignored.
        if (ip == null) {
            return;
        }

        // Collected first: a kick removes the client from the list that the stream reads.
        for (C client : this.clients(false)
            .filter(c -> ip.equals(c.tryGetIPAddr())).toList()) {
            client.kick(this.bannedIPs.contains(ip));
        }

    }

    public void setNetwork(boolean network) {
        this.network = network;
    }

    public boolean getNetwork() {
        return this.network;
    }

    public void setDedicated(boolean dedicated) {
        this.dedicated = dedicated;
    }

    public void setName(String name) {
        this.serverName = name;
    }

    public String getName() {
        return this.serverName;
    }
    //</editor-fold>

    //<editor-fold desc="Server startup and shutdown">

    public void initialize() {
        // serverInit runs before the flag is set, so if it throws the server stays uninitialized.
        if (running) {
            throw new IllegalStateException("Cannot start server, already running.");
        }

        this.serverInit();

        this.initialized = true;

    }

    protected abstract void serverInit();

    public void start() {
        if (running) {
            throw new IllegalStateException("Cannot start server, already running.");
        }
        if (!initialized) {
            throw new IllegalStateException("Must be initialized before starting");
        }

        // Clears the clients and network flags from any earlier run before the ticker starts.
        this.sw_start = Stopwatch.start();

        this._clients.clear();
        this.empty = true;
        this.networkFailed = false;
        this.networkStarted = false;
        this.running = true;
        this.ticker.start();

        this.onServerStarted();

        // Non-dedicated servers wait for an explicit networkMayNowStart() before listening.
        if (this.isDedicated()) {
            this.networkMayNowStart();
        }
    }

    protected abstract int getMaxClients();

    protected void onServerStarted() {
        Log.Server.info((this.isDedicated() ? "Dedicated server started" : "Server started")
            + ": '" + this.serverName + "' (" + (this.network
            ? Misc.getLocalInetAddress().getHostAddress() + ":" + (int) this.port
            : "local only") + ")");
    }

    public void networkMayNowStart() {
        // Repeat calls do nothing once the listener has started or while networking is off.
        if (running && this.network && !this.networkStarted) {
            this.startNetwork();
        }
    }

    private void startNetwork() {
        // Options are read from getTcpOptions on every start, so a subclass override applies after
        // a port change.
        this.serverListener.Options = this.getTcpOptions();

        // On failure networkStarted stays false, so a later networkMayNowStart() can try again.
        if (!this.serverListener.tryStart(_hostAddress, this.port)) {
            Log.Server.error("Listener could not be started!");
            this.networkFailed = true;
            this.onNetworkFailed();
        }
        else {
            this.networkStarted = true;
            Log.Server.info("Listener running on port " + ((int) this.port) + ", nodelay=" + (this.serverListener.Options == null ? null : this.serverListener.Options.Nodelay));
            this.onNetworkStarted();
        }
    }

    protected abstract void onNetworkFailed();

    protected abstract void onNetworkStarted();

    //</editor-fold>

    //<editor-fold desc="Connection stuff">

    public void connectLocal(StreamPair localConnection) {
        Misc.notNull(localConnection, "localConnection");

        // A local connection offered to a stopped server is closed and not adopted.
        if (!this.running) {
            localConnection.close();
            return;
        }

        Log.Server.info("LocalConnection accepted");

        // The local client skips the ban and slot checks and always takes slot 0. It is added
        // before binding and, like any addClient call, fails if made during a tick.
        C c = this.createClient();
        c.setLocalOwner(true);
        c.setSlot(0);
        c.initialize();

        this.addClient(c);
        c.bind(localConnection);

        this.onSuccessfulConnect(c);
    }

    protected abstract C createClient();

    /**
     * Returns null when the socket may join. Checks run in order, so a banned address on a full
     * server gets "Banned", not "Full".
     */
    protected TextWithArguments canNotAddNewClientBecause(Socket socket) {
        if (this.bannedIPs.contains(socket.getInetAddress())) {
            return new TextWithArguments("Banned");
        }

        //Make sure we have a free slot
        if (this.tryGetFreeSlot() == -1) {
            return new TextWithArguments("Full");
        }

        return this.canNotConnectBecause(socket);
    }

    protected abstract TextWithArguments canNotConnectBecause(Socket socket);

    protected abstract void onSuccessfulConnect(C c);
    //</editor-fold>

    //<editor-fold desc="Messaging">

    public void sendToAll(byte[] data) {

        // Also skipped when the server is not running; only fully connected clients receive the
        // data.
        if (this.empty || !isRunning()) {
            return;
        }

        for (C c : _clients) {
            if (c.isFullyConnected()) {
                c.send(data);
            }

        }

        return;
    }

    public void sendToAll(NetworkMessage message) {

        // Checks only empty. An IOException while writing into the shared buffer is rethrown
        // wrapped.
        if (this.empty) {
            return;
        }

        try {
            message.writeMessage(this.Net);
        } catch (IOException e) {
            throw new WrapException("?", e);
        }

        this.sendToAll(this.Dh.finish());

    }

    public void sendToAll(byte[] data, BaseClient<?>... not) {
        // Exclusion uses List.contains, so each client is compared with equals. This overload
        // sends even when empty or stopped.
        List<BaseClient<?>> notList = Arrays.asList(not);

        for (C c : _clients) {
            if (c.isFullyConnected() && !notList.contains(c)) {
                c.send(data);
            }

        }
    }

    @Deprecated
    protected void sendToNonLagging(byte[] data, C exceptTo) {
        // Skips clients that need time as well as exceptTo.
        for (C c : _clients) {
            if (c.isFullyConnected()) {
                if (!c.needsTime() && c != exceptTo) {
                    c.send(data);
                }
            }

        }
    }

    //</editor-fold>

    //<editor-fold desc="Clients">

    protected void checkEmpty() {
        // Clients that are connected but not yet fully connected do not count, so empty can be
        // true while such clients exist.
        this.empty = !this.clients(true).findAny().isPresent();
    }

    public Stream<C> clients(boolean fullyConnected) {
        // fullyConnected picks the stricter isFullyConnected test; false picks isConnected.
        return this._clients.stream().filter(fullyConnected ? NetworkActor::isFullyConnected : NetworkActor::isConnected);
    }

    public int getNumConnectedClients() {
        return (int) this.clients(true).count();
    }

    public boolean isEmpty() {
        return empty;
    }

    /**
     * Walks connected clients in slot order and returns the first gap. Slots 0,1,3 give 2. Slots
     * 0,1,2 give 3 when the maximum is 4 and -1 when it is 3. Unconnected entries are skipped.
     */
    protected int tryGetFreeSlot() {
        int nextId = 0;
        for (C client : this._clients) {
            if (client.isConnected()) {
                if (client.getSlotId() != nextId) {
                    return nextId;
                }
                nextId++;
            }
        }

        //Slots are continuesly occupied
        if (nextId < this.getMaxClients()) {
            return nextId;
        }
        else {
            return -1;
        }

    }

    private void addClient(C client) {
        if (this._inTick) {
            throw new IllegalStateException("Cannot add a client while iterating!");
        }

        this._clients.add(client);
        // Re-sorting after every add keeps slot order, whatever order clients arrive in.
        this._clients.sort(Comparator.comparingInt(BaseClient::getSlotId));
    }

    protected void removeClient(C c) {
        // We never early remove clients during a tick
        if (!this._inTick) {
            // Outside a tick the client must be in the list or this throws. During a tick nothing
            // happens, and tick drops the client once it reports unconnected.
            if (!this._clients.remove(c)) {
                throw new IllegalStateException("Something is wrong");
            }
            this.checkEmpty();
        }
    }

    //</editor-fold>

    //<editor-fold desc="Connecting">
    @SneakyThrows
    private VTask onConnectAsync(Socket socket) {

        // Called by the listener for each accepted socket; always returns an already completed
        // task.
        Log.Server.info(socket.getInetAddress() + " is connecting...");

        TextWithArguments cannotConnectReason = this.canNotAddNewClientBecause(socket);

        if (cannotConnectReason == null) {
            this.tryConnectingClient(socket);
        }

        else {
            Log.Server.info("But is refused (" + cannotConnectReason + ")");

            // Tell the refused client why, if a reason message is available
            byte[] message;
            // A refused socket gets a short connection that sends the subclass's reason bytes
            // before disconnecting. Without such a message, or when dummy connections are off, the
            // socket is closed.
            if (this.useDummyConnection() && (message = this.tryGetNoConnectReasonMsg(cannotConnectReason)) != null) {
                try (var connection = new TcpConnection(socket, null, null)) {
                    connection.send(message);
                    connection.disconnect(1D);
                } catch (WeirdException e) {
                    Misc.forceClose(socket);
                }
            } else {
                Misc.forceClose(socket);
            }

        }

        return VTask.COMPLETED_TASK;
    }

    private void tryConnectingClient(Socket socket) {
        // The slot is found again here; -1 would mean no slot opened up after the earlier check.
        int slot = this.tryGetFreeSlot();

        if (slot == -1) {
            throw new IllegalStateException("Client did not get a slot even though we should have checked beforehand!?");
        }

        C c = this.createClient();
        c.setSlot(slot);
        c.initialize();

        try {
            // If binding fails, the client was never added and the method returns without calling
            // any hook.
            c.bind(socket);
        } catch (WeirdException e) {
            Log.Server.warning("... but had a weird error (" + e + ")");
            return;
        }

        this.addClient(c);
        this.onSuccessfulConnect(c);

        // The new client may already be fully connected, so empty is recomputed.
        this.checkEmpty();
    }

    /**
     * Subclasses return false to close refused sockets without sending a reason.
     */
    protected boolean useDummyConnection() {
        return true;
    }

    protected abstract byte[] tryGetNoConnectReasonMsg(TextWithArguments cannotConnectReason);

    //</editor-fold>

    public boolean isNetwork() {
        return this.network;
    }

    public boolean isDedicated() {
        return this.dedicated;
    }

    public boolean isStopping() {
        return this.stopping;
    }

    public boolean isRunning() {
        return this.running;
    }

}
