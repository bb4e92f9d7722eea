package com.bellavio.ioengine.serverbrowser.server;

import com.bellavio.helpers.Blocker;
import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.Mutable;
import com.bellavio.helpers.Pair;
import com.bellavio.helpers.Stopwatch;
import com.bellavio.helpers.VWaiter;
import com.bellavio.helpers.Waiter;
import com.bellavio.helpers.WrapException;
import com.bellavio.helpers.async.dispatcher.Dispatcher;
import com.bellavio.helpers.network.MiscNet;
import com.bellavio.helpers.network.util.IpVersion;
import com.bellavio.ioengine.game.IpAddressPair;
import com.bellavio.ioengine.serverbrowser.BaseServerInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Multicast/Broadcast/Internet/LAN server browser server.
 */
public class ServerBrowserServer implements IDisposable {

    public static final Log.Category Log = new Log.Category("ServerBrowserServer");

    public boolean EnableInternet = true, EnableMulticast = true, EnableBroadcastFallback = true;

    private RequestReceiver _multicastReceiver;
    private final Map<Character,RequestReceiver> _plainReceivers = new HashMap<>();
    private MasterServerHeartbeat _masterServerHeartbeat;
    private boolean _isRunning = true;
    private final String _clientIdentify;
    private final Supplier<BaseServerInfo> _serverInfoCreator;
    private final Dispatcher _dispatcher = Dispatcher.getForCurrentThread();
    private final Object _lockServerInfo = new Object();
    private final List<VWaiter> _closingBlockers;
    /**
     * Cached server info is returned as is for under 1 second. Between 1 and 2 seconds it is
     * returned while a refresh starts, and from 2 seconds on callers block until fresh info
     * exists.
     */
    private static final double SecServerInfoBestBefore = 1, SecServerInfoMustRefresh = SecServerInfoBestBefore * 2;
    private ServerInfoWrap _currentServerInfo;
    private Waiter<ServerInfoWrap> _currentServerInfoBlocker;

    public ServerBrowserServer(String clientIdentify, Supplier<BaseServerInfo> serverInfoCreator, List<VWaiter> closingBlockers) {
        _clientIdentify = clientIdentify;
        _serverInfoCreator = serverInfoCreator;
        _closingBlockers = closingBlockers;
    }

    /**
     * Attempts to start an Internet/broadcast fallback server on a plain UDP socket.
     * @param port The port to listen on
     * @param udpForceIP The address to bind to, or null for any address
     * @return true if a new server browser server was started on this port, false if this port is already in use by this server.
     * @throws SocketException if the socket could not be opened
     */
    public boolean tryStartPlainUdp(char port, InetAddress udpForceIP, Consumer<IOException> OnError) throws SocketException {
        Misc.notNull(OnError);
        // Keyed by port, so each port gets at most one plain receiver. The check only covers
        // receivers started by this instance.
        if(_plainReceivers.containsKey(port)) return false;
        DatagramSocket inetSocket = udpForceIP == null ? new DatagramSocket(port) : new DatagramSocket(port, udpForceIP);
        Log.info("Broadcast/Internet server browser server started on " + inetSocket.getLocalSocketAddress());
        RequestReceiver rr = new RequestReceiver(inetSocket, "Broadcast/Internet", _clientIdentify, this::getServerInfo, OnError, null);
        // The receiver's closing blocker is registered so shutdown can wait until the socket is
        // actually closed.
        _closingBlockers.add(rr.getClosingBlocker());
        _plainReceivers.put(port, rr);
        return true;
    }

    public void startMasterServerHeartbeat(String masterServerUrl, char port) {
        Misc.notNull(masterServerUrl);
        if(_masterServerHeartbeat != null) throw new IllegalStateException("Already started");
        _masterServerHeartbeat = new MasterServerHeartbeat(masterServerUrl, port);
    }

    private Character tryStartMulticast(char[] lanPorts, IpAddressPair multicastAddresses, IpVersion preferredIpVersion, InetAddress forceAddress, Consumer<IOException> OnError) {
        if(!EnableMulticast) return null;

        for(char port : lanPorts) {
            // A port already used by a plain receiver is skipped for multicast.
            if(_plainReceivers.containsKey(port)) {
                Log.info("LAN - Skipping port " + (int)port);
                continue;
            }

            try {
                // 1. Init. The socket is not bound to a specific interface; the interfaces are added when joining the groups.
                MulticastSocket multicastSocket = new MulticastSocket(port);
                // Until a receiver takes the socket, any failure or skipped port closes it in the
                // finally block.
                boolean success = false;
                try {
                    // 2. Also accept broadcasts
                    try { multicastSocket.setBroadcast(true); }
                    catch(SocketException ex) { Log.warning("LAN - Could not set to broadcast: " + ex); }

                    // 3. Join all possible addresses on all interfaces. Failures are tolerated.
                    List<Pair<InetSocketAddress,NetworkInterface>> registeredOn = new ArrayList<>();
                    for(NetworkInterface networkInterface : MiscNet.getProbableNetworkInterfaces(true)) {
                        for(InetAddress multicastAddress : multicastAddresses.list(preferredIpVersion)) {
                            String name = "LAN - Multicast IPv" + (multicastAddress instanceof Inet4Address ? "4" : "6") + " '" + networkInterface.getDisplayName() + "' (" + networkInterface.getName() + ")";
                            InetSocketAddress address = new InetSocketAddress(multicastAddress, port);

                            try {
                                multicastSocket.joinGroup(address, networkInterface);
                                Log.info(name + " registered on '" + address + "'");
                                registeredOn.add(new Pair<>(address, networkInterface));
                            }
                            catch(IOException ex) {
                                Log.warning(name + " address '" + address + "' unavailable (" + ex + ")");
                            }
                        }
                    }

                    // 4. Good to go
                    if(registeredOn.isEmpty()) continue; // Nothing joined on this port, try the next one
                    Log.info("LAN Server browser server started on " + registeredOn.size() + " addresses");
                    _multicastReceiver = new RequestReceiver(multicastSocket, "Multicast (LAN)", _clientIdentify, this::getServerInfo, OnError, () -> {
                        for(Pair<InetSocketAddress,NetworkInterface> entry : registeredOn) {
                            try { multicastSocket.leaveGroup(entry.V1, entry.V2); }
                            catch(IllegalArgumentException | IOException ex) { Log.errorShort("leaveGroup", ex); }
                        }
                    }); // Leaves the multicast groups before the socket is closed
                    _closingBlockers.add(_multicastReceiver.getClosingBlocker());
                    success = true;
                    // Returns at the first successful port, so at most one multicast receiver is
                    // started.
                    return port; // The receiver took over this socket - there is only one LAN receiver
                }
                finally {
                    if(!success) Misc.forceClose(multicastSocket);
                }
            }
            catch(IOException ex) {
                Log.warning("LAN - Port " + (int)port + " is unavailable for multicast: " + ex);
            }
        }

        Log.error("LAN Multicast could not be started on any port");
        return null;
    }

    /**
     * Starts the LAN server browser server. Multicast is started on the first usable of the provided ports.
     * If {@link #EnableBroadcastFallback} is true then a plain UDP port is also started to receive broadcasts,
     * unless one of the provided ports is already used by a plain receiver.
     * @param lanPorts The ports to try, may not be empty
     * @param multicastAddresses The multicast addresses to join
     * @param preferredIpVersion Try to join multicasts with this IP version
     * @throws IllegalStateException if LAN multicast was already started
     */
    public void startLAN(char[] lanPorts, IpAddressPair multicastAddresses, IpVersion preferredIpVersion, InetAddress forceAddress, Consumer<IOException> OnError) {
        Misc.notNull(lanPorts);
        Misc.notNull(multicastAddresses);
        // An empty port list would leave nothing to try, so it is rejected up front.
        if(lanPorts.length == 0) throw new IllegalArgumentException("lanPorts may not be empty");
        Misc.notNull(OnError);
        // Only one LAN start is allowed per instance.
        if(this._multicastReceiver != null) throw new IllegalStateException("Already started");

        // Server Browser LAN - Multicast
        Character multicastPort = tryStartMulticast(lanPorts, multicastAddresses, preferredIpVersion, forceAddress, OnError);

        // Server Browser LAN - Broadcast
        boolean startedFallbackPort = false;
        if(this.EnableBroadcastFallback) {
            {
                Set<Character> usedPlainPorts = _plainReceivers.keySet();
                for(char lanPort : lanPorts) {
                    if(usedPlainPorts.contains(lanPort)) {
                        Log.info("LAN - Using Internet port " + (int)lanPort + " as broadcast fallback");
                        // This returns from the whole method, skipping the final error report even
                        // when multicast failed, because the existing plain receiver already
                        // listens on a LAN port.
                        return; // The Internet server already receives the LAN broadcasts
                    }
                }
            }

            for(char port : lanPorts) {
                // The multicast port and ports already used by plain receivers are skipped; only
                // the first port that starts successfully is used.
                if(multicastPort != null && multicastPort == port || _plainReceivers.containsKey(port)) Log.info("LAN - Skipping port " + (int)port);
                else try {
                    // With no forced address the fallback socket binds to
                    // MiscNet.BroadcastReceiveAddress. Errors from this receiver are only logged
                    // rather than reported through OnError.
                    if(tryStartPlainUdp(port, forceAddress == null ? MiscNet.BroadcastReceiveAddress : forceAddress, ex -> Log.errorShort("LAN - Broadcast fallback failed", ex))) {
                        Log.info("LAN - Using port " + (int)port + " as broadcast fallback");
                        startedFallbackPort = true;
                        break; // Success
                    }
                }
                catch(SocketException ex) { Log.warning("LAN - Port " + (int)port + " is unavailable for broadcast fallback: " + ex); }
            }

            if(!startedFallbackPort) Log.info("LAN - No broadcast fallback port available");
        }

        // OnError is called only when neither multicast nor a broadcast fallback could be started.
        if(multicastPort == null && !startedFallbackPort) OnError.accept(new IOException("No multicast and no broadcast addresses available"));
    }

    @Override
    public void dispose() {
        // Cleared first so that a server info refresh still pending on the dispatcher builds an
        // empty ServerInfoWrap instead of calling the creator.
        _isRunning = false;
        
        if(_masterServerHeartbeat != null) {
            _masterServerHeartbeat.dispose();
            _masterServerHeartbeat = null;
        }

        if(_multicastReceiver != null) {
            _multicastReceiver.end();
            _multicastReceiver = null;
        }

        // The receivers are copied before the map is cleared, so ending them does not touch the
        // map during iteration.
        RequestReceiver[] plainReceivers = _plainReceivers.values().toArray(new RequestReceiver[_plainReceivers.size()]);
        _plainReceivers.clear();
        for(RequestReceiver plainReceiver : plainReceivers) plainReceiver.end();
    }

    private byte[] getServerInfo(int requestId) {
        try {
            ServerInfoWrap serverInfo = getServerInfoWrap();
            return serverInfo.getServerInfoMessage(requestId);
        }
        catch(InterruptedException ex) {
            // Returning null makes the RequestReceiver loop exit without sending a reply.
            return null; // The receiver thread is ending, so nothing is sent
        }
    }

    private ServerInfoWrap getServerInfoWrap() throws InterruptedException {
        ServerInfoWrap earlyReturn = null;
        Blocker blocker = null;
        Mutable<ServerInfoWrap> newServerInfo = null;
        Waiter<ServerInfoWrap> waiter;
        synchronized(_lockServerInfo) {
            if(_currentServerInfo != null) {
                double secPassed = Stopwatch.getSeconds(_currentServerInfo.Timestamp);

                if(secPassed >= SecServerInfoMustRefresh) {
                    _currentServerInfo = null; // Expired, create new
                }
                else {
                    // While a refresh is already running, the current info is handed out without
                    // blocking, even if it is older than 1 second.
                    if(secPassed < SecServerInfoBestBefore || _currentServerInfoBlocker != null) return _currentServerInfo; // Still good - or currently creating new - return current and don't block
                    earlyReturn = _currentServerInfo; // Update - return current as early as possible
                }
            }

            // Only the first caller that finds no refresh running creates the blocker and
            // dispatches the job; later callers share the same waiter.
            if(_currentServerInfoBlocker == null) {
                blocker = new Blocker(_lockServerInfo);
                newServerInfo = new Mutable<>();
                _currentServerInfoBlocker = blocker.withResult(newServerInfo);
            }
            waiter = _currentServerInfoBlocker;
        }

        if(blocker != null) {
            // The new server info is created on the dispatcher's thread
            Mutable<ServerInfoWrap> pendingInfo = newServerInfo;
            Blocker pendingBlocker = blocker;
            // The creator runs outside _lockServerInfo, and the blocker is cleared and fulfilled
            // under the lock, so waiters and the cache change together.
            _dispatcher.dispatch(() -> {
                ServerInfoWrap info = new ServerInfoWrap(_isRunning ? _serverInfoCreator.get() : null); // No server info is created while shutting down
                synchronized(_lockServerInfo) {
                    _currentServerInfoBlocker = null;
                    _currentServerInfo = info;
                    pendingInfo.Value = _currentServerInfo;
                    pendingBlocker.fulfill();
                }
            });
        }

        // When a refresh was started on stale but still usable info, the caller gets the old info
        // at once rather than waiting for the new one.
        if(earlyReturn != null) return earlyReturn;
        return waiter.waitBlockingInterruptible();
    }

    private static final class ServerInfoWrap {

        public final long Timestamp = Stopwatch.start();

        private final BaseServerInfo _serverInfo;
        private byte[] _message;
        private int _offset;

        ServerInfoWrap(BaseServerInfo serverInfo) { _serverInfo = serverInfo; }

        public byte[] getServerInfoMessage(int requestId) {
            synchronized(this) {
                // An info created during shutdown produces no message, so the receiver stops.
                if(_serverInfo == null) return null;
                // The message is serialized once. The first caller gets the original array, and
                // later callers get copies with their own request ID patched in.
                if(_message == null) {
                    try(ByteArrayOutputStream baos = new ByteArrayOutputStream(); DataOutputStream out = new DataOutputStream(baos)) {
                        _serverInfo.RequestID = requestId;
                        _serverInfo.write1(out);
                        // The request ID must be the last field written by write1, because
                        // insertInt overwrites the int at this offset.
                        _offset = baos.size(); // Position where later copies get their request ID inserted
                        _serverInfo.write2(out);
                        _message = baos.toByteArray();
                        return _message;
                    }
                    catch(IOException ex) { throw new WrapException(ex); }
                }
            }

            // Each caller gets its own copy, so patching one request ID never changes the cached
            // message or another caller's reply.
            byte[] copy = Arrays.copyOf(_message, _message.length);
            Misc.insertInt(copy, _offset, requestId);
            return copy;
        }

    }

}
