/*
 * Finds game servers and fills a ServerListModel with their replies, driving the commands and
 * status texts the view binds to. start stops everything and opens a ReplyReceiver socket. In
 * Internet mode it also requests the master list and adds the favorites, whose addresses are
 * resolved on a worker thread. beginRefresh then runs tick on a repeating dispatcher timer that
 * sends queries until no lookup is pending and no server is left to ask. Each query registers a
 * random RequestID in _requests; replies are posted from the receiver thread to the dispatcher and
 * matched by that ID in onReply, while _refreshId ties late lookup results to their refresh.
 */
package com.bellavio.ioengine.serverbrowser.client.ui;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MiscLINQ;
import com.bellavio.helpers.Stopwatch;
import com.bellavio.helpers.WrapException;
import com.bellavio.helpers.async.SubProcess;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.async.dispatcher.Dispatcher;
import com.bellavio.helpers.binding.MyBoolObservable;
import com.bellavio.helpers.binding.Command;
import com.bellavio.helpers.binding.Observable;
import com.bellavio.helpers.localizer.LocalizedString;
import com.bellavio.helpers.network.IpPortOptional;
import com.bellavio.helpers.network.MiscNet;
import com.bellavio.helpers.web.MiscWeb;
import com.bellavio.helpers.web.StringResponse;
import com.bellavio.ioengine.game.GameProtocol;
import com.bellavio.ioengine.serverbrowser.BaseRequestInfo;
import com.bellavio.ioengine.serverbrowser.BaseServerInfo;
import com.bellavio.ioengine.serverbrowser.client.ServerDataDto;
import com.bellavio.ioengine.serverbrowser.client.ServerEntry;
import com.bellavio.ioengine.serverbrowser.client.ServerListModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;

/**
 * Client side of the server browser, the counterpart of ServerBrowserServer.
 * LAN mode queries the multicast groups and broadcasts on the LAN ports; Internet mode lists the
 * master server's servers and the favorites and queries each of them.
 * Used on the dispatcher thread; the replies are received on a thread of their own.
 * @param <T> The extended {@link BaseServerInfo} type
 */
public class ServerBrowserManager<T extends BaseServerInfo> {

    private static final Log.Category Log = new Log.Category("ServerBrowserClient");

    /**
     * The master server's list: "?job=list" next to the heartbeat's jobs, answered with one
     * "ip:port" (UDP server browser port) a line.
     */
    private static final String MASTER_LIST_JOB = "?job=list";
    /**
     * An unanswered server is queried at most MAX_TRIES times, SEC_RETRY seconds apart, and a LAN
     * search runs MAX_TRIES rounds.
     */
    private static final double SEC_MASTER_TIMEOUT = 10, SEC_RETRY = 1;
    private static final int MASTER_LIST_MAX_CHARS = 65536, MAX_TRIES = 3;

    private final IServerBrowserMiscProvider _game;
    private final Supplier<T> _infoCreator;
    private final IServerListView<T> _view;
    private final Dispatcher _dispatcher = Dispatcher.getForCurrentThread();
    private final ServerListModel<T> _model = new ServerListModel<>();

    private final LocalizedString _modeName, _status;
    public final Observable<String> ModeName, Status;

    private final MyBoolObservable _canJoin = new MyBoolObservable(false), _canRefresh = new MyBoolObservable(false),
            _canFullRefresh = new MyBoolObservable(false), _refreshing = new MyBoolObservable(false);
    public final Command Join, Refresh, FullRefresh, AbortRefresh;

    private boolean _internet;
    private ReplyReceiver _receiver;
    /**
     * Outstanding queries by the RequestID they carry; onReply accepts only replies whose echoed
     * ID is here, and since an answered ID stays until refresh or stop clears the map, several
     * replies to one ID all match.
     */
    private final Map<Integer, Request> _requests = new HashMap<>();
    /** Changes whenever a refresh ends, so results of an older refresh are dropped */
    private int _refreshId;
    /** Master list and address lookups still running */
    private int _pendingLookups;
    private Task<StringResponse> _masterRequest;
    /**
     * Chooses the final status text; only stop resets it.
     */
    private boolean _masterFailed;
    private IDisposable _refreshTimer;
    /**
     * LAN rounds sent in the current refresh, compared with MAX_TRIES in tick.
     */
    private int _lanRounds;

    private final ServerListViewSurrogate _surrogate = new ServerListViewSurrogate() {
        @Override
        public void setSelectedServer(ServerEntry<?> server) { _canJoin.set(server != null); }

        @Override
        public boolean isFavoriteMode() { return _receiver != null && _internet; } // Internet mode lists the favorites

        @Override
        public void refreshFavorites() {
            if(!isFavoriteMode()) return;
            addServers(_game.getFavoritesServers());
            // addServers only lists the new favorites; a refresh is started so they get queried,
            // unless one is running, whose tick picks them up anyway.
            if(!_refreshing.Getter.get()) beginRefresh();
        }
    };

    public ServerBrowserManager(IServerBrowserMiscProvider game, Supplier<T> infoCreator, IServerListView<T> view) {
        _game = game;
        _infoCreator = infoCreator;
        _view = view;
        _modeName = new LocalizedString(game.getLocalizer());
        _status = new LocalizedString(game.getLocalizer());
        ModeName = _modeName.Text;
        Status = _status.Text;
        // FullRefresh restarts the mode from scratch, master list included, while Refresh only
        // re-queries the servers already listed.
        Join = new Command(_canJoin.Getter, view::doConnect);
        Refresh = new Command(_canRefresh.Getter, this::refresh);
        FullRefresh = new Command(_canFullRefresh.Getter, () -> start(_internet));
        AbortRefresh = new Command(_refreshing.Getter, this::finishRefresh);
        // Called last so the view finds the commands and observables already set up.
        view.initialize(_surrogate, _model, game);
    }

    public void setLANMode() { start(false); }

    public void setInternetMode() { start(true); }

    /**
     * Stops querying and empties the list.
     */
    public void stop() {
        cancelRefresh();
        if(_receiver != null) {
            // Closing the socket also wakes the receiver thread from its blocking receive.
            _receiver.end();
            _receiver = null;
        }
        // Replies still in flight then find no Request, so they cannot add entries to the emptied
        // list.
        _requests.clear();
        _model.clear();
        _masterFailed = false;
        // With no receiver, updateCommands now disables Refresh as well.
        _canFullRefresh.set(false);
        updateCommands();
        _view.closeDialog();
        _status.set("");
    }

    private void start(boolean internet) {
        // stop resets everything, so a mode switch or full refresh never mixes entries of the old
        // run with the new one.
        stop();
        _internet = internet;
        _modeName.set(internet ? "_UI_ServerBrowser_Mode_Internet" : "_UI_ServerBrowser_Mode_LAN");
        // Enabled before the socket is opened, so FullRefresh can retry after onReceiverError.
        _canFullRefresh.set(true);
        try {
            _receiver = new ReplyReceiver();
        }
        catch(IOException ex) {
            onReceiverError(ex);
            return;
        }

        if(internet) {
            // Counted as pending so tick keeps the refresh alive until onMasterList runs.
            _pendingLookups++;
            _masterRequest = MiscWeb.getTextAsync(_game.getProtocol().getMasterServerURL() + MASTER_LIST_JOB, SEC_MASTER_TIMEOUT, MASTER_LIST_MAX_CHARS);
            _masterRequest.await(this::onMasterList);
            // Favorites are added without waiting for the master list; whichever lookup finishes
            // second skips servers whose IP text and port are already listed.
            addServers(_game.getFavoritesServers());
        }
        beginRefresh();
    }

    /**
     * Queries the listed servers again (LAN mode: searches again).
     */
    private void refresh() {
        // cancelRefresh changes _refreshId, so address lookups of the previous run are dropped
        // when they finish.
        cancelRefresh();
        // Replies to the previous round's IDs now find no Request in onReply and are ignored.
        _requests.clear();
        for(ServerEntry<T> entry : _model.getEntries()) entry.startRefresh();
        _model.fireChanged();
        beginRefresh();
    }

    private void beginRefresh() {
        // Reset so every refresh, also one started by refreshFavorites, gets MAX_TRIES LAN rounds.
        _lanRounds = 0;
        _refreshing.set(true);
        updateCommands();
        _refreshTimer = _dispatcher.repeat(this::tick); // Ticks at once, then every SEC_RETRY
    }

    /**
     * Sends the next queries.
     * @return The seconds until the next tick, null once the refresh is over
     */
    private Double tick() {
        boolean pending;
        if(_internet) {
            // Running lookups keep the refresh alive even with nothing to query, since they may
            // still add servers.
            pending = _pendingLookups > 0;
            for(ServerEntry<T> entry : _model.getEntries()) {
                if(entry.isRefreshed()) continue;
                // A server that never answers is queried at the ticks at 0, 1 and 2 seconds; at 3
                // seconds its retries equal MAX_TRIES and it is marked refreshed, shown as
                // Unreachable. An entry without UDP address is marked at its first tick.
                if(entry.getRetries() < MAX_TRIES && !entry.getUdpAddresses().isEmpty()) {
                    query(entry);
                    pending = true;
                }
                else entry.setRefreshed(); // Unreachable
            }
            _model.fireChanged();
        }
        else {
            // LAN servers are not known in advance, so a fixed number of rounds runs, at 0, 1 and
            // 2 seconds, ending at the tick at 3 seconds.
            pending = _lanRounds < MAX_TRIES;
            if(pending) {
                _lanRounds++;
                queryLAN();
            }
        }

        if(!pending) {
            finishRefresh();
            return null;
        }
        updateStatus();
        return SEC_RETRY;
    }

    /**
     * Ends the refresh; servers that did not answer count as unreachable.
     */
    private void finishRefresh() {
        // Also the AbortRefresh action: lookups still running are dropped, so their servers are
        // not listed in this run. _requests is kept, so a late reply to a query of this run is
        // still applied.
        cancelRefresh();
        for(ServerEntry<T> entry : _model.getEntries()) entry.setRefreshed();
        _model.fireChanged();
        updateStatus();
    }

    private void cancelRefresh() {
        // addServers callbacks captured with the old value now return early.
        _refreshId++;
        // Zeroed here because those early returns skip their decrement.
        _pendingLookups = 0;
        if(_masterRequest != null) {
            _masterRequest.cancelIfRunning();
            _masterRequest = null;
        }
        if(_refreshTimer != null) {
            _refreshTimer.dispose();
            _refreshTimer = null;
        }
        _refreshing.set(false);
        updateCommands();
    }

    /**
     * Refresh needs a socket to send on and is offered only between refreshes.
     */
    private void updateCommands() { _canRefresh.set(_receiver != null && !_refreshing.Getter.get()); }

    private void updateStatus() {
        // Example: while searching with 5 listed servers of which 2 answered, the status gets the
        // arguments 2 and 5; after the refresh, Done or MasterServerFailed gets 2.
        int answered = (int)_model.getEntries().stream().filter(ServerEntry::hasAnswered).count();
        if(!_refreshing.Getter.get()) _status.set(_masterFailed ? "_UI_ServerBrowser_Status_MasterServerFailed" : "_UI_ServerBrowser_Status_Done", answered);
        else if(_masterRequest != null) _status.set("_UI_ServerBrowser_Status_MasterServer");
        else _status.set("_UI_ServerBrowser_Status_Searching", answered, _model.getEntries().size());
    }

    private void onMasterList(StringResponse response) {
        // Cleared first so updateStatus no longer shows the master server status.
        _masterRequest = null;
        _pendingLookups--;
        List<ServerDataDto> servers = new ArrayList<>();
        if(response.Error == null && !response.TimedOut && response.Content != null) {
            // Lines that do not parse or carry no port are skipped rather than given the default
            // port.
            for(String line : response.Content.Lines) {
                IpPortOptional address = IpPortOptional.tryParse(line);
                if(address != null && address.Port != null) servers.add(new ServerDataDto(address.IpAddress, address.Port));
            }
        }
        else {
            // The empty list still goes to addServers, which returns at once.
            _masterFailed = true;
            Log.warning("Master server list unavailable: " + response);
        }
        addServers(servers);
        updateStatus();
    }

    /**
     * Lists the servers not yet listed; their addresses are looked up on a worker thread.
     */
    private void addServers(List<ServerDataDto> servers) {
        // Returning here leaves _pendingLookups untouched.
        if(servers.isEmpty()) return;
        // Copied so the worker and the later callback see the same servers in the same order,
        // whatever happens to the caller's list.
        List<ServerDataDto> toAdd = new ArrayList<>(servers);
        char defaultPort = _game.getProtocol().getDefaultPort();
        // Captured on the dispatcher thread; the callback compares it to tell whether its refresh
        // is still running.
        int refreshId = _refreshId;
        _pendingLookups++;
        _dispatcher.runWorker(() -> {
            List<InetSocketAddress> addresses = new ArrayList<>();
            for(ServerDataDto server : toAdd) {
                // The InetSocketAddress constructor resolves the host name, which can block, hence
                // the worker thread; a null port falls back to the protocol's default port.
                InetSocketAddress address = new InetSocketAddress(server.IP, server.Port == null ? defaultPort : server.Port);
                // null marks a failed lookup and keeps the list index-aligned with toAdd.
                addresses.add(address.isUnresolved() ? null : address);
            }
            return addresses;
        }, addresses -> {
            if(refreshId != _refreshId) return; // Refresh ended meanwhile
            _pendingLookups--;
            for(int i = 0; i < toAdd.size(); i++) {
                ServerDataDto server = toAdd.get(i);
                // Entries added earlier in this loop are already in the model, so duplicates
                // within one batch are skipped too; has compares IP text ignoring case and the
                // port including null, so a host name and its IP give two entries.
                if(MiscLINQ.any(_model.getEntries(), x -> x.getServerData().has(server.IP, server.Port))) continue;
                ServerEntry<T> entry = new ServerEntry<>(_infoCreator.get(), server);
                // A server whose lookup failed is still listed without UDP address, and tick marks
                // it unreachable without querying it.
                if(addresses.get(i) != null) entry.addUdpAddress(addresses.get(i));
                // add fires nothing; the single fireChanged below covers the batch.
                _model.add(entry);
            }
            _model.fireChanged();
        }, "ServerBrowser Lookup", 0);
    }

    private byte[] createRequest(ServerEntry<T> entry) {
        int requestId;
        // Drawn until no outstanding query uses it, since onReply finds the entry by this ID
        // alone.
        do requestId = ThreadLocalRandom.current().nextInt(); while(_requests.containsKey(requestId));
        // The Request records the time now, so a reply's ping counts from the creation of this ID.
        _requests.put(requestId, new Request(entry));

        BaseRequestInfo request = new BaseRequestInfo();
        request.ClientIdentify = _game.getProtocol().getSBClientIdentify();
        request.RequestID = requestId;
        try(ByteArrayOutputStream baos = new ByteArrayOutputStream(); DataOutputStream out = new DataOutputStream(baos)) {
            request.write(out);
            return baos.toByteArray();
        }
        catch(IOException ex) { throw new WrapException(ex); }
    }

    private void query(ServerEntry<T> entry) {
        // Each try gets a new ID, so a late reply to the first try still matches, with its ping
        // measured from the first send.
        entry.onQueried();
        byte[] message = createRequest(entry);
        // Whichever of the server's addresses answers, onAnswered adds it to the entry.
        for(SocketAddress address : entry.getUdpAddresses()) send(message, address);
    }

    /**
     * Queries the multicast groups on every multicast-capable interface and broadcasts, both on
     * every LAN port, as the servers listen on the first free one.
     */
    private void queryLAN() {
        GameProtocol protocol = _game.getProtocol();
        // One ID serves the whole round; the null entry makes onReply find or create the entry by
        // ServerId.
        byte[] message = createRequest(null);
        List<NetworkInterface> networkInterfaces;
        try { networkInterfaces = MiscNet.getProbableNetworkInterfaces(true); }
        catch(IOException ex) {
            Log.warning("LAN - No network interfaces: " + ex);
            // With no interfaces only the broadcasts below are sent.
            networkInterfaces = Collections.emptyList();
        }

        for(NetworkInterface networkInterface : networkInterfaces) {
            // Chooses the interface the following multicast sends leave through; on failure the
            // interface is skipped.
            try { _receiver.Socket.setNetworkInterface(networkInterface); }
            catch(IOException ex) {
                Log.spam("LAN - Interface '" + networkInterface.getName() + "' unavailable: " + ex);
                continue;
            }
            // Example: 2 usable interfaces, one group for the preferred IP version and 3 LAN ports
            // give 6 multicast datagrams, plus 3 broadcasts below.
            for(InetAddress group : protocol.getLANMulticastAddresses().list(_game.getPreferredIpVersion()))
                for(char port : protocol.getLANPorts())
                    send(message, new InetSocketAddress(group, port));
        }
        for(char port : protocol.getLANPorts())
            send(message, new InetSocketAddress(MiscNet.BroadcastSendAddress, port));
    }

    private void send(byte[] message, SocketAddress target) {
        // Failures are logged and swallowed so one failing target does not stop the remaining
        // sends.
        try { _receiver.Socket.send(new DatagramPacket(message, message.length, target)); }
        catch(IOException ex) { Log.spam("Query to " + target + " failed: " + ex); } // e.g. an IP version the interface lacks
    }

    private void onReply(byte[] data, InetSocketAddress from, long receivedAt) {
        T info = _infoCreator.get();
        // read compares the message's identify with this, so datagrams of other games are dropped.
        info.ServerIdentify = _game.getProtocol().getSBServerIdentify();
        try(DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if(!info.read(in)) return; // Not a reply of this game
        }
        catch(IOException ex) {
            // A message cut short before the RequestID is unusable; one cut later is kept, with
            // the fields not read left at their defaults.
            if(!info.Completeness.HasBasicInfo) return;
            info.Completeness = BaseServerInfo.CompletenessQuality.Basic; // Probably another version's layout
        }

        Request request = _requests.get(info.RequestID);
        if(request == null) return; // Not asked for, or asked for by an earlier refresh

        ServerEntry<T> entry = request.Entry;
        if(entry == null) { // LAN: a server answering on several addresses is one entry
            // Matching by ServerId merges the replies to multicast and broadcast over several
            // interfaces.
            entry = MiscLINQ.firstOrDefault(_model.getEntries(), x -> x.getInfo().ServerId == info.ServerId);
            if(entry == null) {
                entry = new ServerEntry<>(info, new ServerDataDto(from.getAddress().getHostAddress(), info.hasValidTcpPort() ? (char)info.TcpPort : null));
                entry.WasDiscoveredByBroadcast = true;
                _model.add(entry);
            }
        }
        // Example: a reply received 40 ms after its request was created gives a ping of 40;
        // receivedAt comes from the receiver thread, so waiting for the dispatcher is not counted.
        entry.onAnswered(info, from, (int)Stopwatch.getMillis(request.SentAt, receivedAt), _game.isCompatible(info.VersionRaw));
        _model.fireInfoReceived(entry);
        updateStatus();
    }

    private void onReceiverError(IOException ex) {
        Log.errorShort("Server browser socket failed", ex);
        // Without a receiver, cancelRefresh's updateCommands disables Refresh; FullRefresh stays
        // enabled to open a new socket.
        _receiver = null;
        cancelRefresh();
        _status.set("_UI_ServerBrowser_Status_Error", ex.getMessage());
    }

    private final class Request {
        /** null for a LAN query */
        final ServerEntry<T> Entry;
        final long SentAt = Stopwatch.start();

        Request(ServerEntry<T> entry) { Entry = entry; }
    }

    /**
     * Receives the replies on its own thread and hands them to the dispatcher.
     */
    private final class ReplyReceiver extends SubProcess {

        /**
         * Used for sending too, so every query leaves from the port this socket listens on.
         */
        final MulticastSocket Socket;

        ReplyReceiver() throws IOException {
            Socket = new MulticastSocket(); // Any address, ephemeral port
            // Needed for the sends to MiscNet.BroadcastSendAddress.
            Socket.setBroadcast(true);

            start("ServerBrowser Client Receiver (" + Socket.getLocalSocketAddress() + ")", () -> {
                try {
                    byte[] buffer = new byte[0xFFFF];
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

                    while(!Thread.interrupted()) {
                        Socket.receive(packet); // Blocks until a packet arrives or the socket gets closed
                        long receivedAt = Stopwatch.start();
                        // Copied because buffer and packet are reused by the next receive while
                        // the posted task runs later.
                        byte[] data = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength());
                        InetSocketAddress from = (InetSocketAddress)packet.getSocketAddress();
                        // onReply runs on the dispatcher thread, which owns _requests and the
                        // model.
                        post(() -> onReply(data, from, receivedAt));
                    }
                }
                catch(IOException ex) {
                    // Also thrown when end() closed the socket; post drops it then
                    post(() -> { onEnd(); onReceiverError(ex); });
                }
                finally {
                    // Closes the socket also when the loop ends through an interrupt.
                    Misc.forceClose(Socket);
                }
            });
        }

        @Override
        public void end() {
            Misc.forceClose(Socket); // Wakes up the blocked receive
            super.end();
        }

    }

}
