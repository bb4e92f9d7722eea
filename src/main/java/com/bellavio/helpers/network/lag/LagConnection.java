/*
 * Wraps another connection and delays traffic in both directions. Outgoing data is queued with a
 * due time and forwarded to the wrapped connection once due. Incoming chunks are queued with their
 * own due time, then written through an internal pipe that a Receiver reads and hands to the
 * callback. tick drains both queues and schedules a single dispatcher delay for the earliest
 * pending due time. initialize must run before send or flushing, because tick forwards to the
 * wrapped connection.
 */
package com.bellavio.helpers.network.lag;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.Stopwatch;
import com.bellavio.helpers.WrapException;
import com.bellavio.helpers.async.dispatcher.Dispatcher;
import com.bellavio.helpers.network.AbstractConnection;
import com.bellavio.helpers.network.IConnection;
import com.bellavio.helpers.network.Receiver;
import com.bellavio.helpers.network.ReceiverHelper;
import com.bellavio.helpers.network.ReceivingCallback;
import com.bellavio.helpers.network.Sender;
import com.bellavio.helpers.network.StreamPair;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.LinkedList;

/** Slow connection to simulate lags */
public class LagConnection<T extends IConnection> extends AbstractConnection {
    /**
     * Specifies the time to wait before messages are forwarded to the client
     * implementation
     */
    public double LagReceiveSeconds = 0.5;
    /**
     * Specifies the random time to wait before messages are forwarded to the client
     * implementation
     */
    public double LagReceiveSecondsRandom = 0.0;
    /** Specifies the time to wait before messages are send */
    public double LagSendSeconds = 0.5;
    /** Specifies the random time to wait before messages are send */
    public double LagSendSecondsRandom = 0.0;

    /**
     * Both queues keep insertion order and only their heads are checked, so a message with a
     * shorter random delay still waits behind an earlier, later-due one.
     */
    private final LinkedList<Message> _sendBuffer = new LinkedList<Message>(),
            _receiveBuffer = new LinkedList<Message>();
    private final Sender _sender;
    private final ReceiverHelper _receiverHelper;
    private final StreamPair _streams;
    private boolean _buffering = false;
    /**
     * _bufferingMessagesRemaining is how many queued messages the last flush allows out while
     * buffering; _bufferSize is the byte total of queued outgoing data.
     */
    private int _bufferingMessagesRemaining, _bufferSize;
    private boolean _connected = true;
    /**
     * _delay is the pending scheduled tick and _delayTarget the stopwatch time it was scheduled
     * for.
     */
    private IDisposable _delay;
    private long _delayTarget;
    protected T _wrappedConnection;

    /**
     * Creates a new instance
     * 
     * @param receivingCallback The method to call when receiving a message
     */
    public LagConnection(ReceivingCallback receivingCallback) {
        try {
            // The pipe links the internal Sender to the Receiver, so delayed incoming data written
            // by _sender reaches receivingCallback.
            PipedOutputStream out = new PipedOutputStream();
            PipedInputStream in = new PipedInputStream(out);
            _streams = new StreamPair(out, in);
            _sender = new Sender("LagConnection Sender", out, this::somethingDisconnected);
            _receiverHelper = new ReceiverHelper(Dispatcher.getForCurrentThread(), in, this::isConnected);
            new Receiver("LagConnection Receiver", receivingCallback, _receiverHelper, this::somethingDisconnected);
        } catch (IOException ex) {
            // The checked IOException from connecting the pipe is rethrown unchecked.
            throw new WrapException(ex);
        }
    }

    /**
     * Initializes the {@link LagConnection}
     * 
     * @param connection The connection to wrap
     * @throws IllegalStateException When a {@link LagConnection} instance was already
     * initialized
     */
    public void initialize(T connection) {
        Misc.notNull(connection);
        if (_wrappedConnection != null)
            throw new IllegalStateException("Already initialized");
        _wrappedConnection = connection;
        // Losing the wrapped connection also tears down this wrapper.
        connection.eventOnDisconnected().register(this::somethingDisconnected);
        // The wrapped connection buffers everything, and tick flushes it after each batch it
        // forwards.
        connection.setSending(false);
    }

    @Override
    public void disconnect(double timeForRemainingMessagesInSeconds) {
        if (internalDisconnect(timeForRemainingMessagesInSeconds))
            _eventOnDisconnected.fire(null);
    }

    /**
     * Returns true only on the first call, so the disconnect event fires once whichever side
     * triggers it.
     */
    private boolean internalDisconnect(double timeForRemainingMessagesInSeconds) {
        if (!isConnected()) return false;
        _connected = false;
        _receiverHelper.Disconnecting = true;
        abortDelay();
        _sendBuffer.clear();
        _receiveBuffer.clear();
        _sender.end();
        _streams.close();
        // This is skipped when the wrapped connection has already disconnected, for example when
        // its own event led here.
        if (_wrappedConnection.isConnected())
            _wrappedConnection.disconnect(timeForRemainingMessagesInSeconds);
        return true;
    }

    private void abortDelay() {
        if (_delay != null) {
            _delay.dispose();
            _delay = null;
        }
    }

    private void somethingDisconnected(Exception e) {
        if (internalDisconnect(0))
            _eventOnDisconnected.fire(e);
    }

    /**
     * Returns an absolute due time, now plus base plus a random part; with base 0.5 and random 0,
     * that is half a second from now.
     */
    private static long getDelay(double baseDelay, double randomDelay) {
        return Stopwatch.start() + Stopwatch.fromSeconds(baseDelay + Misc.random(randomDelay));
    }

    @Override
    public void send(byte[] data, boolean reliable) {
        if (!isConnected()) throw new IllegalStateException("Not connected");
        // Counts the bytes until tick forwards this message.
        _bufferSize += data.length;
        _sendBuffer.add(new Message(data, reliable, getDelay(LagSendSeconds, LagSendSecondsRandom)));
        tick();
    }

    private void tick() {
        long now = Stopwatch.start(), nextAction = Long.MAX_VALUE;
        boolean nextActionExists = false, messageSent = false;
        // While buffering, only as many messages as the last flush counted may leave; with 3
        // flushed and a 4th added later, the 4th waits for the next flush.
        while (!_sendBuffer.isEmpty() && (!_buffering || _bufferingMessagesRemaining > 0)) {
            Message message = _sendBuffer.getFirst();
            // The first message that is not yet due stops the loop, and its time becomes the next
            // wake-up.
            if (now >= message.SendAt) {
                _sendBuffer.removeFirst();
                if (_buffering) _bufferingMessagesRemaining--;
                _bufferSize -= message.Data.length;
                messageSent = true;
                _wrappedConnection.send(message.Data, message.Reliable);
            } else {
                nextActionExists = true;
                nextAction = message.SendAt;
                break;
            }
        }
        // One flush covers the whole batch forwarded in this tick.
        if (messageSent) _wrappedConnection.flushMessages();
        while (!_receiveBuffer.isEmpty()) {
            Message message = _receiveBuffer.getFirst();
            if (now >= message.SendAt) {
                _receiveBuffer.removeFirst();
                // Due incoming data goes into the pipe, where the Receiver picks it up.
                _sender.send(message.Data);
            } else {
                // The next wake-up is the earlier of the two queue heads.
                if (!nextActionExists || message.SendAt < nextAction) {
                    nextActionExists = true;
                    nextAction = message.SendAt;
                }
                break;
            }
        }
        if (!nextActionExists) abortDelay();
        else if (_delay == null || _delayTarget > nextAction) {
            abortDelay();
            _delayTarget = nextAction;
            _delay = Dispatcher.getForCurrentThread().delay(Stopwatch.getSeconds(now, nextAction),
                    this::onTick);
        }
    }

    private void onTick() {
        // The delay has fired, so it is cleared first, letting tick schedule a new one.
        _delay = null;
        tick();
    }

    @Override
    public boolean isConnected() {
        return _connected;
    }

    @Override
    public void flushMessages() {
        // Releases every message queued now, but each one still waits for its due time.
        _bufferingMessagesRemaining = _sendBuffer.size();
        tick();
    }

    @Override
    public void setSending(boolean sending) {
        // Clearing buffering makes the send loop ignore the remaining count.
        _buffering = !sending;
        flushMessages();
    }

    @Override
    public boolean isSending() {
        return !_buffering;
    }

    @Override
    public int getBufferSize() {
        return _bufferSize;
    }

    @Override
    public long getBytesSent() {
        // Comes from the wrapped connection, so bytes still queued here are not included.
        return _wrappedConnection.getBytesSent();
    }

    @Override
    public long getPacketsSent() {
        return _wrappedConnection.getPacketsSent();
    }

    /** Reads data from the receiver's stream and queues it for delayed delivery */
    public void delayedReceivingCallback(ReceiverHelper receiverHelper) throws IOException {
        // Each read of up to 8192 bytes becomes one delayed message, whatever the sender's message
        // boundaries were.
        byte[] buffer = new byte[8192];
        while (true) {
            receiverHelper.checkDisconnecting();
            int length = receiverHelper.Stream.read(buffer);
            if (length < 1) receiverHelper.skip();
            // Copies the data so the reused buffer cannot change queued messages.
            byte[] message = Arrays.copyOf(buffer, length);
            // The queue append and tick are handed to receiverHelper.post instead of running in
            // this read loop.
            receiverHelper.post(() -> {
                _receiveBuffer
                        .add(new Message(message, true, getDelay(LagReceiveSeconds, LagReceiveSecondsRandom)));
                tick();
            });
        }
    }

    /**
     * One queued chunk; SendAt is an absolute stopwatch time, and incoming chunks are always
     * marked reliable.
     */
    private static class Message {
        final byte[] Data;
        final boolean Reliable;
        final long SendAt;

        Message(byte[] data, boolean reliable, long sendAt) {
            Data = data;
            Reliable = reliable;
            SendAt = sendAt;
        }
    }
}
