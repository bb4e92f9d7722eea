/*
 * Like ReceivingCallback, but the read it drives returns a value.
 */
package com.bellavio.helpers.network;

import java.io.IOException;

@FunctionalInterface
public interface ReceivingFunction<T> {
  T apply(ReceiverHelper helper) throws IOException;
}
