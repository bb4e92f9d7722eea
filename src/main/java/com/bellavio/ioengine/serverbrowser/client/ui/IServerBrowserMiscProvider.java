package com.bellavio.ioengine.serverbrowser.client.ui;

import com.bellavio.helpers.localizer.Localizer;
import com.bellavio.helpers.network.IpPortBase;
import com.bellavio.helpers.network.util.IpVersion;
import com.bellavio.ioengine.game.GameProtocol;
import com.bellavio.ioengine.serverbrowser.client.ServerDataDto;

import java.net.SocketAddress;
import java.util.List;

import javax.swing.Icon;

/**
 * What the server browser needs from the game.
 */
public interface IServerBrowserMiscProvider {

    GameProtocol getProtocol();

    /** Connects to the first of the addresses that works; false if no connection can be started now */
    boolean tryConnectTo(Iterable<SocketAddress> addresses);

    /** false if no connection can be started now */
    boolean tryConnectTo(IpPortBase target);

    /**
     * Gets the raw version of each reply; the result becomes ServerEntry.isCompatible.
     */
    boolean isCompatible(String version);

    Icon getServerBrowserIcon(int nr);

    /**
     * Read when Internet mode starts and on every favorites refresh.
     */
    List<ServerDataDto> getFavoritesServers();

    void setFavoritesServers(List<ServerDataDto> favorites);

    Localizer getLocalizer();

    /**
     * Chooses the LAN multicast groups queryLAN sends to.
     */
    IpVersion getPreferredIpVersion();

}
