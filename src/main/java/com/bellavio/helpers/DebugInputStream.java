package com.bellavio.helpers;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** The class allows to fetch all the data read from the wrapped stream.
 * Returns all data read with read() method as an array of length 1. */
public class DebugInputStream extends FilterInputStream {
  private ThrowingConsumer<byte[], IOException> consumer;
  /**
   * Captures the constructing thread; every read must come from that same thread.
   */
  private Thread myThread = Thread.currentThread();
  
  public DebugInputStream (InputStream in, ThrowingConsumer<byte[], IOException> consumer) {
    super(in);
    this.consumer = Misc.notNull(consumer);
  }

  @Override
  public int read() throws IOException {
    if (Thread.currentThread() != myThread)
      throw new IllegalStateException("Called from the wrong thread");
    
    // End of stream (-1) is not reported to the consumer.
    int val = in.read();
    if (val != -1)
      consumer.accept(new byte[] { (byte)val });
    return val;
  }

  @Override
  public int read (byte[] b, int off, int len) throws IOException {
    if (Thread.currentThread() != myThread)
      throw new IllegalStateException("Called from the wrong thread");
    
    // Only bytes actually read are copied, so the consumer gets a fresh array of exactly that many
    // bytes, e.g. 3 bytes read at off 10 gives a length-3 copy.
    int val = super.read(b, off, len);
    if (val > 0) {
      byte[] buffer = new byte[val];
      System.arraycopy(b, off, buffer, 0, val);
      consumer.accept(buffer);
    }
    return val;
  }
}
