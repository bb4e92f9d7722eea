/*
 * Unregisters itself from its dispatcher's keep-alive count on the first dispose; later calls do
 * nothing, so each token lowers the count once.
 */
package com.bellavio.helpers.async.dispatcher;

import com.bellavio.helpers.IDisposable;

public class DispatcherKeepAliveToken implements IDisposable {

    private boolean registered = true;
    public final Dispatcher Dispatcher;

    DispatcherKeepAliveToken(Dispatcher dispatcher) {
        this.Dispatcher = dispatcher;
    }

    public void dispose() {
        if (registered) {
            registered = false;
            Dispatcher.unregisterKeepaliveToken(this);
        }
    }
}
