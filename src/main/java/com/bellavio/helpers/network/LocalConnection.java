/*
 * Stream connection over an in-process stream pair. bind gives the pair's input and output to the
 * base class and keeps the pair so that closing can release it. Closing the receiver shuts only
 * the input side, while a full close closes the whole pair.
 */
package com.bellavio.helpers.network;

import com.bellavio.helpers.Misc;

public class LocalConnection extends StreamConnection {
  private StreamPair _local;

  public LocalConnection() {
    // nothing to initialize here yet
  }

  public LocalConnection(StreamPair local, ReceivingCallback receive) {
    bind(local, receive);
  }

  public LocalConnection(StreamPair local, ReceivingCallback receive, String prefix) {
    // The prefix is set before bind so that it is already in place when initialize runs.
    setPrefix(prefix);
    bind(local, receive);
  }

  @Override
  protected void closeReceiverOnly() {
    if (_local != null)
      Misc.forceClose(_local.In);
  }

  @Override
  protected void onClose() {
    super.onClose();
    Misc.forceClose(_local);
  }

  public void bind(StreamPair local, ReceivingCallback receive) {
    Misc.notNull(local);
    ensureNotStarted();

    _local = local;
    initialize(local.In, local.Out, receive);
  }

}
