package com.bellavio.ioengine.serverbrowser.client;

import com.bellavio.helpers.network.IpPortOptional;
import com.bellavio.ioengine.serverbrowser.BaseServerInfo;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One server of the server browser list: its latest info and how its queries went.
 * @param <T> The extended {@link BaseServerInfo} type
 */
public class ServerEntry<T extends BaseServerInfo> {

    /**
     * Ordered from worst to best, so sorting descending puts joinable servers first.
     */
    public enum State {
        /**
         * Comparing states goes by declaration order, so moving a constant changes the sort;
         * IconIndex plays no part.
         */
        Unreachable(3),
        Waiting(2),
        Incompatible(4),
        /** In progress and not open, or full */
        Closed(7),
        Password(5),
        Joinable(6);

        /** Index of the server browser icon */
        public final int IconIndex;

        State(int iconIndex) { IconIndex = iconIndex; }
    }

    /** Found by a LAN multicast/broadcast query rather than by its address */
    public boolean WasDiscoveredByBroadcast;

    private T _info;
    private final ServerDataDto _serverData;
    private final List<InetSocketAddress> _udpAddresses = new ArrayList<>();
    private Integer _ping;
    private boolean _answered, _refreshed, _compatible;
    private int _retries;

    public ServerEntry(T info, ServerDataDto serverData) {
        _info = info;
        _serverData = serverData;
    }

    public T getInfo() { return _info; }

    public ServerDataDto getServerData() { return _serverData; }

    /** The server's name, or its address while no name is known */
    public String getName() {
        // A fresh info has an empty name until an answer fills it.
        return _info.Name.isEmpty() ? new IpPortOptional(_serverData.IP, _serverData.Port).toString() : _info.Name;
    }

    public State getState() {
        // No answer yet: Waiting while the refresh runs, Unreachable once it is over for this
        // entry.
        if(!_answered) return _refreshed ? State.Unreachable : State.Waiting;
        if(!_compatible) return State.Incompatible;
        // && binds tighter than ||: Closed when running and not open, or when full, e.g. 8 of 8
        // players.
        if(_info.InProgress && !_info.Open || _info.NumHumanPlayers >= _info.MaxHumanPlayers) return State.Closed;
        return _info.HasPassword ? State.Password : State.Joinable;
    }

    /** Milliseconds, null if unknown */
    public Integer getPing() { return _ping; }

    /** Answered during the current refresh */
    public boolean hasAnswered() { return _answered; }

    /** The current refresh is over for this server: it answered or all tries are used up */
    public boolean isRefreshed() { return _refreshed; }

    public boolean isCompatible() { return _compatible; }

    /** Queries sent during the current refresh */
    public int getRetries() { return _retries; }

    public List<SocketAddress> getUdpAddresses() { return Collections.unmodifiableList(_udpAddresses); }

    /** The UDP addresses with the server's TCP port, empty while the TCP port is unknown */
    public List<SocketAddress> getTcpAddresses() {
        List<SocketAddress> addresses = new ArrayList<>();
        // False for the default 0, so no addresses until an answer gives a port.
        if(_info.hasValidTcpPort())
            for(InetSocketAddress address : _udpAddresses)
                addresses.add(new InetSocketAddress(address.getAddress(), _info.TcpPort));
        return addresses;
    }

    public void addUdpAddress(InetSocketAddress address) {
        // Repeated answers from one address add nothing.
        if(!_udpAddresses.contains(address)) _udpAddresses.add(address);
    }

    /** Starts a new refresh: the server is asked again */
    public void startRefresh() {
        // Info, ping and addresses are kept, so known servers are asked again without a new
        // lookup.
        _answered = _refreshed = false;
        _retries = 0;
    }

    public void onQueried() { _retries++; }

    public void onAnswered(T info, InetSocketAddress from, int ping, boolean compatible) {
        _info = info;
        addUdpAddress(from);
        _ping = ping;
        _compatible = compatible;
        // Sets the refreshed flag too, so tick stops querying this entry.
        _answered = _refreshed = true;
    }

    public void setRefreshed() { _refreshed = true; }

}
