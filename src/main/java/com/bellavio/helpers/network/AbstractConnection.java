/*
 * Base connection that owns the disconnect event source. Subclasses fire it through the protected
 * field, while callers only get the event to subscribe to.
 */
package com.bellavio.helpers.network;

import com.bellavio.helpers.event.ArgEvent;
import com.bellavio.helpers.event.ArgEventSource;

public abstract class AbstractConnection implements IConnection {
  protected final ArgEventSource<Exception> _eventOnDisconnected = new ArgEventSource<>();

  @Override
  public ArgEvent<Exception> eventOnDisconnected() {
    return _eventOnDisconnected.Event;
  }

}
