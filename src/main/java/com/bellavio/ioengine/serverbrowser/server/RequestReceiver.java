/*
 * Runs a UDP request loop on its own SubProcess thread. Each datagram is parsed as a
 * BaseRequestInfo; unreadable or invalid requests are logged and skipped, and valid ones are
 * answered at the sender's address with the bytes the creator builds for their request ID. The
 * loop stops on interrupt, on a null reply, or on an IOException, which is posted and passed to
 * onSocketError. Both end() and the loop's exit call closeSocket, which runs once to call the
 * onDispose hook, close the socket and then release the closing blocker.
 */
package com.bellavio.ioengine.serverbrowser.server;

import com.bellavio.helpers.Blocker;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.VWaiter;
import com.bellavio.helpers.async.SubProcess;
import com.bellavio.ioengine.serverbrowser.BaseRequestInfo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.function.Consumer;
import java.util.function.IntFunction;

public class RequestReceiver extends SubProcess {

    private final DatagramSocket _socket;
    private final Runnable _onDispose;
    private final Object _closingLock = new Object();
    private final Blocker _closingBlocker = new Blocker(_closingLock);
    /**
     * Guarded by _closingLock; it turns every call to closeSocket after the first into a no-op.
     */
    private boolean _closed;

    public RequestReceiver(DatagramSocket socket, String target, String clientIdentify, IntFunction<byte[]> serverInfoCreator, Consumer<IOException> onSocketError, Runnable onDispose) {
        _socket = Misc.notNull(socket);
        _onDispose = onDispose;
        Misc.notNull(target);
        Misc.notNull(serverInfoCreator);

        start("ServerBrowser " + target + " Receiver (" + socket.getLocalSocketAddress() + ")", () -> {
            try {
                // Requests longer than 1024 bytes are truncated by receive().
                byte[] buffer = new byte[1024];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

                while(!Thread.interrupted()) {
                    socket.receive(packet); // Blocks until a packet arrives or the socket gets closed

                    if(Thread.interrupted()) return; // Safety.

                    SocketAddress clientAddress = packet.getSocketAddress();
                    BaseRequestInfo requestInfo = new BaseRequestInfo();
                    requestInfo.ClientIdentify = clientIdentify;

                    try {
                        try(DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet.getData(), packet.getOffset(), packet.getLength()))) {
                            requestInfo.read(in);
                        }
                    }
                    catch(IOException ex) {
                        ServerBrowserServer.Log.warning("Invalid metadata request from " + clientAddress + ": " + ex);
                        continue;
                    }

                    if(!requestInfo.Valid) {
                        ServerBrowserServer.Log.warning("Invalid metadata request from " + clientAddress);
                        continue;
                    }

                    byte[] message = serverInfoCreator.apply(requestInfo.RequestID); // May block; null if interrupted
                    // A null reply ends the thread without sending anything; the finally block
                    // still closes the socket.
                    if(message == null) return;
                    socket.send(new DatagramPacket(message, message.length, clientAddress));
                }
            }
            catch(IOException ex) {
                // Also thrown when the socket was closed by end()
                post(() -> { { onEnd(); onSocketError.accept(ex); } }); // onEnd() marks the SubProcess as ended before the error is reported
            }
            finally {
                // Runs on every exit path, including a normal return, so the closing blocker is
                // always fulfilled once the loop ends.
                closeSocket();
            }
        });
    }

    public VWaiter getClosingBlocker() { return _closingBlocker; }

    @Override
    public void end() {
        // Closing on a separate daemon thread lets end() return without waiting for the lock or
        // the onDispose hook. Closing the socket also makes the blocked receive() throw, which
        // ends the loop.
        Misc.startDaemonThread("RequestReceiver Closer Thread", this::closeSocket);
        super.end();
    }

    private void closeSocket() {
        synchronized(_closingLock) {
            if(_closed) return;
            _closed = true;

            try {
                try {
                    ServerBrowserServer.Log.info("Closing " + _socket.getLocalSocketAddress());
                    if(_onDispose != null) _onDispose.run();
                }
                finally {
                    // In a finally block so the socket is still closed if onDispose throws.
                    Misc.forceClose(_socket);
                }
            }
            finally {
                // Fulfilled in the outer finally so waiters are released even if closing the
                // socket fails.
                _closingBlocker.fulfill();
            }
        }
    }

}
