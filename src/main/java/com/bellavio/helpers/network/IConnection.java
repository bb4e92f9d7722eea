/*
 * Defines a byte-sending connection with buffered sending and flush, traffic counters and
 * disconnect notification. The default methods forward to the full ones: disconnect() passes a
 * zero timeout, send(data) asks for a copy, and dispose disconnects only while connected.
 */
package com.bellavio.helpers.network;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.event.ArgEvent;

public interface IConnection extends IDisposable {

  void disconnect(double timeoutSeconds);

  default void disconnect() {
    disconnect(0);
  }

  long getBytesSent();
  long getPacketsSent();

  @Override
  default void dispose() {
    if (isConnected())
      disconnect();
  }

  default void send(byte[] data) {
    send(data, true);
  }

  void send(byte[] data, boolean copy);

  boolean isConnected();

  void flushMessages();

  void setSending(boolean sending);

  boolean isSending();

  int getBufferSize();

  ArgEvent<Exception> eventOnDisconnected();

}
