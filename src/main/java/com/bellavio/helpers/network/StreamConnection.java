package com.bellavio.helpers.network;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.async.dispatcher.Dispatcher;

import java.io.InputStream;
import java.io.OutputStream;

/** Abstract connection based on streams */
public abstract class StreamConnection extends AbstractConnection {
    /**
     * Shared by all instances, so each connection gets a number for its sender and receiver names.
     */
    private static volatile int counter = 0;
    private final Dispatcher dispatcher = Dispatcher.getForCurrentThread();
    private final int number;
    private boolean connected = true;
    private boolean started;
    private String prefix;
    private Sender sender;
    private ReceiverHelper lastReceiverHelper;
    private VTask _taskPendingSenderDisconnect;

    public StreamConnection() {
        // Numbers wrap from Integer.MAX_VALUE back to Integer.MIN_VALUE, so they stay distinct
        // only until the int range has been used once.
        if (counter == Integer.MAX_VALUE) counter = Integer.MIN_VALUE;
        number = counter++;
    }

    /**
     * Sets the prefix string for new instances of {@link Sender} and {@link Receiver}
     * 
     * @param prefix The prefix, e.g. "Client"
     */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Returns the prefix string for new instances of {@link Sender} and
     * {@link Receiver}
     * 
     * @return The prefix string for new instances of {@link Sender} and
     * {@link Receiver}
     */
    public String getPrefix() {
        return prefix;
    }

    @Override
    public int getBufferSize() {
        return sender.getBufferSize();
    }

    /**
     * Throws an {@link IllegalStateException} if {@link #initialize} was already invoked
     * 
     * @throws IllegalStateException When the connection has already been bound to a stream
     */
    public void ensureNotStarted() {
        if (started) throw new IllegalStateException("already bound");
    }

    @Override
    public long getBytesSent() {
        return sender.getBytesSent();
    }

    @Override
    public long getPacketsSent() {
        return sender.getPacketsSent();
    }

    /**
     * Initializes and starts the sender and receiver, to start using this connection
     * 
     * @param in The stream to receive data from
     * @param out The stream to send data to
     * @param receive The callback for received data
     */
    protected void initialize(InputStream in, OutputStream out, ReceivingCallback receive) {
        Misc.notNull(in);
        Misc.notNull(out);
        started = true;
        // Example: prefix "Client" and number 3 give "Client Sender (#3)". With no prefix, the
        // name is "Sender (#3)".
        String pre = prefix == null ? "" : prefix + " ", post = " (#" + number + ")";
        sender = new Sender(pre + "Sender" + post, out, this::internalDisconnect);
        // Kept so internalDisconnect can flag this helper. The helper reads only while isConnected
        // returns true.
        lastReceiverHelper = new ReceiverHelper(dispatcher, in, this::isConnected);
        new Receiver(pre + "Receiver" + post, receive, lastReceiverHelper, this::internalDisconnect);
    }

    @Override
    public void send(byte[] data, boolean reliable) {
        if (!isConnected()) throw new IllegalStateException("Connection is closed");
        Misc.notNull(data);
        // Empty data is dropped silently, but only after the connection and null checks.
        if (data.length == 0) return;
        sender.send(data);
    }

    @Override
    public void flushMessages() {
        sender.flushMessages();
    }

    @Override
    public void setSending(boolean sending) {
        // When not sending, the sender buffers messages until they are flushed or sending is
        // turned back on.
        sender.setBufferMessages(!sending);
    }

    @Override
    public boolean isSending() {
        return !sender.isBufferingMessages();
    }

    @Override
    public final boolean isConnected() {
        return connected;
    }

    protected void onClose() {
        sender.end();
    }

    private void internalDisconnect(Exception ex) {
        internalDisconnect(ex, 0);
    }

    private void internalDisconnect(Exception ex, double timeForRemainingMessagesInSeconds) {
        // Only the first disconnect does anything. Later error callbacks from the sender or
        // receiver return here.
        if (!isConnected()) return;
        lastReceiverHelper.Disconnecting = true;
        lastReceiverHelper = null;
        connected = false;
        // With a positive time, the sender stays open that long so queued data can still go out.
        // ensureFullyDisconnected can cut this short.
        if (timeForRemainingMessagesInSeconds > 0) {
            _taskPendingSenderDisconnect = VTask.delay(timeForRemainingMessagesInSeconds);
            _taskPendingSenderDisconnect.await(() -> {
                _taskPendingSenderDisconnect = null;
                onClose();
            });
        } else onClose();
        // Listeners run at once, even while closing the sender is still pending. ex is null for a
        // requested disconnect.
        _eventOnDisconnected.fire(ex);
    }

    /** Closes the {@link InputStream} or other Channels for a {@link Receiver} */
    protected abstract void closeReceiverOnly();

    /**
     * Cancels a pending delayed close, if any, and closes the sender immediately
     */
    public void ensureFullyDisconnected() {
        // Does anything only while a delayed close is pending. Otherwise onClose has already run
        // or will not be scheduled.
        if (_taskPendingSenderDisconnect != null) {
            _taskPendingSenderDisconnect.cancel();
            _taskPendingSenderDisconnect = null;
            onClose();
        }
    }

    @Override
    public void disconnect(double timeForRemainingMessagesInSeconds) {
        // A second explicit disconnect throws, unlike repeated internal error callbacks.
        if (!isConnected()) throw new IllegalStateException("not connected");
        internalDisconnect(null, timeForRemainingMessagesInSeconds);
    }
}
