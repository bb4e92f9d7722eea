package com.bellavio.ioengine.serverbrowser.client.ui;

import com.bellavio.ioengine.serverbrowser.BaseServerInfo;
import com.bellavio.ioengine.serverbrowser.client.ServerListModel;

/**
 * The list view a {@link ServerBrowserManager} shows its servers in.
 * @param <T> The extended {@link BaseServerInfo} type
 */
public interface IServerListView<T extends BaseServerInfo> {

    /**
     * Called once from the ServerBrowserManager constructor, before any mode starts.
     */
    void initialize(ServerListViewSurrogate surrogate, ServerListModel<T> serverList, IServerBrowserMiscProvider miscProvider);

    void dispose();

    /** Connects to the selected server */
    void doConnect();

    /**
     * Called by ServerBrowserManager.stop, so also on every mode switch.
     */
    void closeDialog();

    void addFav();

    void removeFav();

}
