/*
 * Reads a connection's body in chunks into a byte buffer or into a stream given by the caller. It
 * supports an optional size cap, a progress callback and cancellation. read registers a disposable
 * that closes the input stream, then loops until the end of the stream, the cap or cancellation.
 * returnResult builds a BytesResponse from the buffered bytes, the completion flag and the status
 * code.
 */
package com.bellavio.helpers.web;

import com.bellavio.helpers.Misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.function.DoubleConsumer;

public class BytesResponseReader extends AbstractResponseReader<BytesResponse>
{
  /**
   * Chunk size for each read call; a value below 1 is treated as 1.
   */
  public int BufferSize = 1_048_576;

  private final boolean     _allowIncomplete;
  private final DoubleConsumer     _progressUpdate;

  private final ByteArrayOutputStream _buffer = new ByteArrayOutputStream();
  private final OutputStream _outputTo;
  private       boolean     _isComplete;
  /**
   * A negative value means there is no size limit.
   */
  private       int       _maxSize;

  public BytesResponseReader(int maxSize, boolean allowIncomplete, boolean allowError, DoubleConsumer progressUpdate)
  {
    this(maxSize, allowIncomplete, allowError, progressUpdate, null);
  }

  public BytesResponseReader(int maxSize, boolean allowIncomplete, boolean allowError, DoubleConsumer progressUpdate, OutputStream outputTo)
  {
    super(allowError);

    _maxSize = maxSize;
    _allowIncomplete = allowIncomplete;
    _progressUpdate = progressUpdate;
    _outputTo = outputTo == null ? _buffer : outputTo;
  }

  @Override
  public void read(URLConnection connection, CancelWrapper cancelWrapper) throws IOException
  {
    super.read(connection, cancelWrapper);

    long maxLength = connection.getContentLengthLong();
    // maxLength is used only for progress. It is capped to the limit, and when the length is
    // unknown (-1) no progress is reported.
    if(_maxSize >= 0 && maxLength > _maxSize) maxLength = _maxSize;
    try (InputStream in = openStream(connection))
    {
      // A null stream, such as an HTTP error with no body, counts as a complete, empty read.
      if (in == null) { _isComplete = true; return; }
      // Locks on the same object as the cancel flag, so either the read is already cancelled and
      // returns, or the close hook is in place before reading starts.
      synchronized (cancelWrapper)
      {
        if (cancelWrapper.Canceled) return;
        cancelWrapper.Disposable = () -> Misc.forceClose(in);
      }

      byte[] buffer = new byte[Math.max(1, BufferSize)];
      int read, readTotal = 0, remainingBytes = _maxSize;
      boolean hasLimit = _maxSize >= 0;

      while (!cancelWrapper.wasCanceledSync())
      {
        if(maxLength > 0 && _progressUpdate != null) {
          // Example: 250,000 bytes read of a 1,000,000-byte length reports 0.25; the value is
          // clamped to the range 0 to 1.
          _progressUpdate.accept(Misc.clamp01((double)readTotal / maxLength));
        }
        if(hasLimit && remainingBytes <= 0) break;
        // Each read asks for at most the remaining budget, so no more than _maxSize bytes are ever
        // written. With a cap of 10, a read asks for 10 bytes, not the full buffer.
        if ((read = in.read(buffer, 0, hasLimit ? Math.min(buffer.length, remainingBytes) : buffer.length)) < 0)
        {
          _isComplete = true;
          break;
        }
        if(hasLimit) remainingBytes -= read;
        readTotal += read;
        _outputTo.write(buffer, 0, read);
      }

      if(!_isComplete && hasLimit && remainingBytes <= 0) {
        _isComplete = in.read() == -1; // the limit was reached: complete only if the stream ends right there
      }
    }
  }

  @Override
  public BytesResponse returnResult(IOException error, boolean timedOut, boolean empty)
  {
    byte[] content = null;
    if (!empty)
    {
      // If the cap stopped the read early and incomplete results aren't allowed, the content is
      // null and an "incomplete" error is added unless an error was already given.
      if (_isComplete || _allowIncomplete)
      {
        content = _buffer.toByteArray();
      }
      else if(error == null) {
        error = new IOException("Response is incomplete");
      }
    }

    // An empty result reports status -1 and is never marked complete.
    return new BytesResponse(error, timedOut, empty ? -1 : _statusCode, content, !empty && _isComplete);
  }
}
