/*
 * Writes queued byte arrays to an output stream on its own sub-process. send appends to sendList
 * under sendLock, and the worker moves the queued arrays into its private list, then writes them
 * outside the lock. Where it can, it merges several small arrays into one reused buffer of at most
 * MessageBuildBufferMaxSize bytes. In buffered mode nothing is released until flushMessages or a
 * mode change marks how many queued arrays may go. A write failure posts end and onDisconnect, and
 * onEnd deactivates the queue and wakes the worker so that it exits.
 */
package com.bellavio.helpers.network;

import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.async.SubProcess;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public class Sender extends SubProcess {

  private final Object sendLock = new Object();
  private final AtomicLong _bytesSent = new AtomicLong();
  private final AtomicLong _packetsSent = new AtomicLong();

  private ArrayList<byte[]> sendList = new ArrayList<>();
  private byte[] _messageBuildBuffer = Misc.EMPTYBYTES;
  private boolean active = true;
  private boolean bufferMessages = false;
  /**
   * Number of arrays at the head of sendList that buffered mode may release. flushBufferedMessages
   * sets it to the queue size at that moment, so arrays sent later wait for the next flush.
   */
  private int sendRemaining;
  /**
   * Bytes queued but not yet subtracted. The worker subtracts a batch only when it next takes
   * sendLock, so this still counts the batch being written.
   */
  private int bufferSize;

  /**
   * Read on each wake; a value at or below zero disables merging, and a merge buffer larger than
   * the limit is discarded.
   */
  public int MessageBuildBufferMaxSize = 1024 * 1024; // 1 MB

  public Sender(String threadName, OutputStream stream, Consumer<Exception> onDisconnect) {
    start(threadName, () -> {
      long bytesSent = 0;
      long packetsSent = 0;
      try {
        ArrayList<byte[]> myBuffer = new ArrayList<>();
        int bytesWritten = 0;
        while (true) {
          int maxMessageBuildBufferSize;
          synchronized (sendLock) {
            bufferSize -= bytesWritten;
            bytesWritten = 0;

            while (true) {
              maxMessageBuildBufferSize = Math.max(0, MessageBuildBufferMaxSize);
              if (maxMessageBuildBufferSize < _messageBuildBuffer.length) {
                // drop the merge buffer once it exceeds the allowed maximum
                _messageBuildBuffer = Misc.EMPTYBYTES;
              }

              if (!active)
                return;

              if (bufferMessages) {
                if (sendRemaining > 0) {
                  // myBuffer is always empty here, so swapping the lists moves every released
                  // array without copying.
                  if (sendList.size() == sendRemaining) {
                    var temp = myBuffer;
                    myBuffer = sendList;
                    sendList = temp;
                  } else {
                    // Only the first sendRemaining arrays go, in order; with 5 queued and 3
                    // released, 3 move and 2 stay.
                    var sub = sendList.subList(0, sendRemaining);
                    myBuffer.addAll(sub);
                    sub.clear();
                  }

                  sendRemaining = 0;
                  break;
                }
              } else {
                if (!sendList.isEmpty()) {
                  var temp = myBuffer;
                  myBuffer = sendList;
                  sendList = temp;
                  break;
                }
              }

              // Woken by send in unbuffered mode, by a flush or by onEnd.
              sendLock.wait();
            }
          }

          while (true) {
            byte[] buffer = null;
            int length = 0;

            int numByteArrays = myBuffer.size();
            if (numByteArrays == 0)
              break;

            if (numByteArrays == 1) {
              buffer = myBuffer.get(0);
              length = buffer.length;
              myBuffer.clear();
            } else if (maxMessageBuildBufferSize != 0) {
              // Counts the leading arrays whose total fits the limit; with a limit of 10 and sizes
              // 4, 5 and 3, the first two merge into 9 bytes and the 3-byte array is written next
              // on its own.
              int numSizeRequired = 0;
              int fitsNumByteArrays = 0;
              boolean doMerge = true;

              for (int i = 0; i < numByteArrays; i++) {
                buffer = myBuffer.get(i);
                length = buffer.length;
                if (maxMessageBuildBufferSize >= numSizeRequired + length) {
                  numSizeRequired += length;
                  fitsNumByteArrays++;
                } else {
                  // buffer and length still hold this first array, which is removed and written
                  // unmerged.
                  if (i == 0) {
                    // if it doesn't fit to begin with, we might as well not give the merged buffer a try at all
                    doMerge = false;
                    myBuffer.remove(0);
                  }
                  break;
                }
              }

              if (doMerge) {
                if (_messageBuildBuffer.length < numSizeRequired) {
                  _messageBuildBuffer = new byte[numSizeRequired];
                  Log.Developer.info("Sender buffer size is now " + numSizeRequired);
                }
                length = 0;

                for (int j = 0; j < fitsNumByteArrays; j++) {
                  buffer = myBuffer.get(j);
                  System.arraycopy(buffer, 0, _messageBuildBuffer, length, buffer.length);
                  length += buffer.length;
                }
                buffer = _messageBuildBuffer;

                if (numByteArrays == fitsNumByteArrays)
                  myBuffer.clear();
                else
                  myBuffer.subList(0, fitsNumByteArrays).clear();
              }
            } else {
              buffer = myBuffer.remove(0);
              length = buffer.length;
            }

            bytesWritten += length;
            stream.write(buffer, 0, length);
            // Flushes only after the last array of the batch, so consecutive writes share one
            // flush.
            if (myBuffer.isEmpty())
              stream.flush();

            bytesSent += length;
            packetsSent++;
            // The counters are kept in locals and published through atomics, so the getters never
            // take the lock.
            _bytesSent.set(bytesSent);
            _packetsSent.set(packetsSent);
          }
        }
      } catch (Exception ex) {
        post(() -> {
          end();
          if (onDisconnect != null)
            onDisconnect.accept(ex);
        });
      } finally {
        // Drops the merge buffer when the worker stops, whether it was deactivated or failed.
        _messageBuildBuffer = null;
      }
    });
  }

  @Override
  public void end() {
    if (isRunning()) {
      super.end();
    }
  }

  public void send(byte[] data) {
    if (!active)
      throw new IllegalStateException("already closed");

    synchronized (sendLock) {
      bufferSize += data.length;
      sendList.add(data);

      // In buffered mode the array waits for flushMessages or a mode change.
      if (!bufferMessages)
        sendLock.notifyAll();
    }
  }

  /**
   * Either mode change releases everything already queued.
   */
  public void setBufferMessages(boolean value) {
    if (bufferMessages != value)
      synchronized (sendLock) {
        bufferMessages = value;
        flushBufferedMessages();
      }
  }

  public void flushMessages() {
    synchronized (sendLock) {
      flushBufferedMessages();
    }
  }

  private void flushBufferedMessages() {
    sendRemaining = sendList.size();
    if (sendRemaining > 0)
      sendLock.notifyAll();
  }

  public boolean isBufferingMessages() {
    return bufferMessages;
  }

  public int getBufferSize() {
    synchronized (sendLock) {
      return bufferSize;
    }
  }

  @Override
  protected void onEnd() {
    super.onEnd();

    if (!active)
      return;

    // Clearing active under the lock and notifying lets a waiting worker see the change and
    // return.
    synchronized (sendLock) {
      active = false;
      sendList = null;
      sendLock.notifyAll();
    }
  }

  public long getBytesSent() {
    return _bytesSent.get();
  }

  public long getPacketsSent() {
    return _packetsSent.get();
  }

}
