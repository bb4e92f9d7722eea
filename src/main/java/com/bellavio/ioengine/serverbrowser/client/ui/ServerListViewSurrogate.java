package com.bellavio.ioengine.serverbrowser.client.ui;

import com.bellavio.ioengine.serverbrowser.client.ServerEntry;

/**
 * The list view's handle back to its {@link ServerBrowserManager}.
 */
public interface ServerListViewSurrogate {

    /** @param server null if none is selected */
    void setSelectedServer(ServerEntry<?> server);

    /** Whether the favorites are listed, so the view asks for an address to add */
    boolean isFavoriteMode();

    /** The favorites changed: list and query the new ones */
    void refreshFavorites();

}
