package com.bellavio.ioengine.serverbrowser.client;

import com.bellavio.helpers.event.ArgEvent;
import com.bellavio.helpers.event.ArgEventSource;
import com.bellavio.helpers.event.Event;
import com.bellavio.helpers.event.EventSource;
import com.bellavio.ioengine.serverbrowser.BaseServerInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The unsorted server list the server browser fills. Used on the dispatcher thread only.
 * @param <T> The extended {@link BaseServerInfo} type
 */
public class ServerListModel<T extends BaseServerInfo> {

    private final List<ServerEntry<T>> _entries = new ArrayList<>();
    private final ArgEventSource<ServerEntry<T>> _onInfoReceived = new ArgEventSource<>();
    private final EventSource _changed = new EventSource();

    /** A server answered; followed by {@link #Changed} */
    public final ArgEvent<ServerEntry<T>> OnInfoReceived = _onInfoReceived.Event;
    /** Entries were added, removed or changed */
    public final Event Changed = _changed.Event;

    /**
     * A read-only view of the live list; adding entries changes it, so copy it before iterating
     * across adds.
     */
    public List<ServerEntry<T>> getEntries() { return Collections.unmodifiableList(_entries); }

    /** Fires nothing, so many entries can be added at once: fire afterwards */
    public void add(ServerEntry<T> entry) { _entries.add(entry); }

    public void clear() {
        // Fires Changed at once, unlike add.
        _entries.clear();
        _changed.fire();
    }

    public void fireInfoReceived(ServerEntry<T> entry) {
        // Listeners of the single entry run before the whole-list Changed.
        _onInfoReceived.fire(entry);
        _changed.fire();
    }

    public void fireChanged() { _changed.fire(); }

}
