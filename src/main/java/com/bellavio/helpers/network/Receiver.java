/*
 * Runs a receiving callback on its own sub-process and reports how it ended. doWork maps a normal
 * return or an EOFException to null and passes any other exception through, and the result is
 * posted to onDisconnect. A null callback just drains the stream.
 */
package com.bellavio.helpers.network;

import com.bellavio.helpers.async.SubProcess;

import java.io.EOFException;
import java.util.function.Consumer;

public class Receiver extends SubProcess {

  public Receiver(String name, ReceivingCallback receivingCallback, ReceiverHelper helper, Consumer<Exception> onDisconnect) {
    start(name, () -> {
      var exception = doWork(receivingCallback, helper);

      post(() -> {
        onDisconnect.accept(exception);
      });
    });
  }

  private static Exception doWork(ReceivingCallback receivingCallback, ReceiverHelper helper) {
    try {
      if (receivingCallback == null)
        helper.skip();
      else
        receivingCallback.accept(helper);
      return null;
    } catch (EOFException ignored) {
      return null;
    } catch (Exception ex) {
      return ex;
    }
  }

}
