/*
 * Callback that consumes received data through a ReceiverHelper and may throw IOException.
 */
package com.bellavio.helpers.network;

import java.io.IOException;

@FunctionalInterface
public interface ReceivingCallback {
  void accept(ReceiverHelper helper) throws IOException;
}
