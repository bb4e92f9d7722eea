/*
 * Gives receiving callbacks the input stream and ways to hand work to a dispatcher. Each post
 * first checks Disconnecting; once that is set, the rest of the stream is drained and an
 * EOFException ends the callback, which Receiver treats as a normal end. Dispatched actions run
 * only if IsActive holds when they execute.
 */
package com.bellavio.helpers.network;

import com.bellavio.helpers.async.dispatcher.Dispatcher;
import com.bellavio.helpers.io.MiscIO;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class ReceiverHelper {
  public final DataInputStream Stream;
  public final Dispatcher Dispatcher;
  public final BooleanSupplier IsActive;
  /**
   * Volatile so that a write from another thread is seen by checkDisconnecting on the receiving
   * thread.
   */
  public volatile boolean Disconnecting = false;

  public ReceiverHelper(Dispatcher dispatcher, InputStream originalStream, BooleanSupplier isActive) {
    Stream = new DataInputStream(originalStream);
    Dispatcher = dispatcher;
    IsActive = isActive;
  }

  public void skip() throws IOException {
    // drain the rest of the stream, then end the receiving loop
    MiscIO.skipBytes(Stream);
    throw new EOFException("End of stream reached");
  }

  public void checkDisconnecting() throws IOException {
    if (Disconnecting)
      skip();
  }

  public void post(Runnable action) throws IOException {
    checkDisconnecting();

    Dispatcher.dispatch(() -> {
      if (IsActive.getAsBoolean())
        action.run();
    });
  }

  public void postBlocking(Runnable action) throws IOException {
    checkDisconnecting();

    try {
      var waiter = Dispatcher.dispatchCreateWaiter(() -> {
        if (IsActive.getAsBoolean())
          action.run();
      });
      waiter.waitBlockingInterruptible();
      // Checked again after waiting, since a disconnect may have begun while the action was queued
      // or running.
      checkDisconnecting();
    } catch (InterruptedException e) {
      throw new IOException("postBlocking was interrupted", e);
    }
  }

  public <T> T getBlocking(Supplier<T> getter) throws IOException {
    checkDisconnecting();

    try {
      // Yields null when the connection is no longer active, so callers must accept null.
      var waiter = Dispatcher.dispatchCreateGetWaiter(() -> IsActive.getAsBoolean() ? getter.get() : null);
      T result = waiter.waitBlockingInterruptible();
      checkDisconnecting();
      return result;
    } catch (InterruptedException e) {
      throw new IOException("postBlocking was interrupted", e);
    }
  }

  public static ReceivingCallback toPackets(Consumer<byte[]> consumer) {
    return toPackets(consumer, 1024);
  }

  public static ReceivingCallback toPackets(Consumer<byte[]> consumer, int bufferSize) {
    if (bufferSize <= 0)
      throw new IllegalArgumentException("BufferSize must be >0");

    return helper -> {
      byte[] buffer = new byte[bufferSize];
      for (;;) {
        helper.checkDisconnecting();
        int read = helper.Stream.read(buffer);
        if (read == -1) {
          return;
        }

        // Copies just the bytes read because buffer is reused on the next read; a 3-byte read
        // gives the consumer a 3-byte array.
        byte[] msg = Arrays.copyOf(buffer, read);
        helper.post(() -> consumer.accept(msg));
      }
    };
  }

}
