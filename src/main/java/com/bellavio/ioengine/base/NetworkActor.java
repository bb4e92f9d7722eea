/*
 * Base for one end of a connection. It wraps an IConnection, either a local stream pair or a TCP
 * socket, optionally inside a lag-simulating wrapper, and decodes incoming data through a
 * NetworkMessageHandler. initialize must run before any data arrives. Messages are parsed on
 * receipt and mostly posted as IMessage actions, which run only while still connected. Every
 * disconnect path ends in internalDisconnect, whether it comes from a request, a buffer overflow,
 * a protocol error or connection loss; the first call marks the actor NOT_CONNECTED and may send a
 * farewell message.
 */
package com.bellavio.ioengine.base;

import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.ThrowingConsumer;
import com.bellavio.helpers.UnexpectedIOException;
import com.bellavio.helpers.WeirdException;
import com.bellavio.helpers.WrapException;
import com.bellavio.helpers.io.MiscIO;
import com.bellavio.helpers.localizer.TextWithArguments;
import com.bellavio.helpers.network.IConnection;
import com.bellavio.helpers.network.LocalConnection;
import com.bellavio.helpers.network.ReceiverHelper;
import com.bellavio.helpers.network.ReceivingCallback;
import com.bellavio.helpers.network.ReceivingFunction;
import com.bellavio.helpers.network.StreamPair;
import com.bellavio.helpers.network.lag.LagConnection;
import com.bellavio.helpers.network.lag.LagInetConnection;
import com.bellavio.helpers.network.tcp.TcpConnection;
import com.bellavio.helpers.network.util.NetworkMessage;
import com.bellavio.helpers.network.util.NetworkMessageHandler;
import com.bellavio.ioengine.AppProtocolException;
import com.bellavio.ioengine.game.client.ReceivingFunctionStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.net.Socket;
import java.util.function.Supplier;

public abstract class NetworkActor
{

    /**
     * Reason keys used as TextWithArguments text; ServerApp maps five of them to BaseProtocol
     * codes.
     */
    public static final String TIMEOUT = "Timeout";
    public static final String PROTOCOL_ERROR = "Protocol";
    public static final String PROTOCOL_ERROR_EARLY = "Not_A_Peer";
    public static final String CONNECTION_LOST = "ConnectionLost";
    public static final String KICKED = "Kicked";
    public static final String BANNED = "Banned";
    public static final String WRONG_VERSION = "Version";
    public static final String QUIT = "Quit";
    public static final String FULL = "Full";
    public static final String OVERFLOW = "Overflow";
    public static final String SERVERSTOP = "Serverstop";

    /**
     * isConnected holds in both WAIT_FOR_GREETING and READY, while isFullyConnected needs READY.
     */
    public enum ConnectionState
    {
        NOT_CONNECTED,WAIT_FOR_GREETING,READY
    }


    protected IConnection _connection;
    protected ConnectionState connectionState;
    /**
     * Set from getMaxBuffer in initialize and compared with the connection's buffer size on every
     * networkTick.
     */
    protected int maxBuffer;
    private ReceivingCallback receivingCallback;
    private final NetworkMessageHandler messageHandler = new NetworkMessageHandler();


    /**
     * UseLagTest only decides wrapping when a connection is built; the four lag values are copied
     * into a LagConnection at creation and again on each networkTick, so changes reach a live
     * wrapper on the next tick.
     */
    public boolean UseLagTest = false;
    public double LagReceiveSeconds = 0;
    public double LagReceiveSecondsRandom = 0;


    public double LagSendSeconds = 0;
    public double LagSendSecondsRandom = 0;





    /**
     * Set by checkNotGreeted on the first greeting and cleared by preConnection before each new
     * connection.
     */
    private boolean greeted;



    /**
     * receivingCallback stays null until this runs. Ungreeted messages are registered before
     * StateChecker is set and the others after it, and the callback is built last, once every
     * handler exists.
     */
    public void initialize()
    {
        maxBuffer = getMaxBuffer();
        registerUngreetedMessages();
        messageHandler.StateChecker = x -> checkGreeted();
        registerMessages();
        receivingCallback = messageHandler.createReceivingCallback(true);
    }


    /**
     * The flag is always stored. The result is false only when enabling lag while a non-lag
     * connection is open, which keeps running without lag until the next connection is built.
     */
    public boolean trySetLagTestActive(boolean act)
    {
        UseLagTest = act;
        if(! (_connection == null
                || (_connection instanceof  LagConnection) || ! act)) return false;
        return true;
    }





    protected void util_checkSignature(DataInputStream in, String signature) throws IOException
    {
        // greeted is set before the signature is read, so a failed signature still counts as the
        // greeting and any second greeting throws.
        checkNotGreeted();readSignature(in,signature);
    }
    public static void readSignature(DataInputStream in, String signature) throws IOException
    {
        // The expected signature's length is the length argument; on a mismatch the received text
        // goes through Misc.sanitizeName before it enters the exception message.
        String sentSignature = MiscIO.readString(in,signature.length());
        if(!sentSignature.equals(signature))
        {
          sentSignature = Misc.sanitizeName(sentSignature);
          throw new AppProtocolException("Received signature '" + sentSignature + "' instead of '" + signature + "'");
        }
    }
    public static void writeSignature(DataOutputStream out, String signature) throws IOException
    {
        MiscIO.writeCString(out,signature);
    }


    /**
     * Needs a live connection, since disconnect throws once unconnected. The overflow test is
     * strict: with the default limit of 1,048,576, a buffer of exactly that size passes and one
     * byte more disconnects with OVERFLOW.
     */
    protected  void networkTick()
    {
        if(_connection instanceof LagConnection)
        {setLagOptions((LagConnection)_connection);}

        int bufferSize = _connection.getBufferSize();
        if(bufferSize > maxBuffer)
        {   getLogCategory().info(getPeerName() + " exceeded max buffer size " + maxBuffer + ", they had " + bufferSize);
            disconnect(OVERFLOW);
        }
    }

    private void setLagOptions(LagConnection<?> lagConnection)
    {lagConnection.LagReceiveSeconds = LagReceiveSeconds;
        lagConnection.LagReceiveSecondsRandom = LagReceiveSecondsRandom;
        lagConnection.LagSendSeconds = LagSendSeconds;
        lagConnection.LagSendSecondsRandom = LagSendSecondsRandom;
    }

    public void send(byte[] data) { _connection.send(data);}


    public void send(NetworkMessage message) { send(messageHandler.write(message));  }


    /**
     * 1 MiB is 1,048,576 bytes; it is read once in initialize, so an override takes effect only
     * through that call.
     */
    protected int getMaxBuffer() { return 1 * 1024 * 1024;}


    public long getBytesSent() { return _connection.getBytesSent();}


    public long getPacketsSent() { return _connection.getPacketsSent();}


    /**
     * Used by greeting handlers: it throws on a repeated greeting and otherwise marks this peer as
     * greeted.
     */
    protected void checkNotGreeted() throws AppProtocolException
    {   if(greeted) throw new AppProtocolException(getPeerName() + " sent greeting but has greeted already!");
        greeted = true;
    }


    protected void checkGreeted() throws AppProtocolException
    {   if(!greeted) throw new AppProtocolException(getPeerName() + " sent a message but hasn't greeted yet!");
    }


    protected abstract String getNetworkName();
    protected abstract String getPeerName();
    protected abstract Log.Category getLogCategory();



    /**
     * null and any IOException count as ordinary network failures; anything else, such as a
     * RuntimeException, is unusual.
     */
    private static boolean isUnusualError(Exception ex)
    {
        if(ex == null || ex instanceof IOException) return false;


        return true;
    }

    /**
     * Registered on each new connection's disconnect event, and any event arriving after
     * internalDisconnect is ignored. One level of WrapException is unwrapped when its cause is an
     * Exception. Unusual errors are rethrown wrapped; the rest become CONNECTION_LOST with the
     * exception as argument, or an empty string when it is null.
     */
    private void onConnectionDisconnected(Exception ex)
    {
        if (isUnconnected()) return;

        if (ex instanceof WrapException)
        { Throwable cause = ex.getCause();
            if (cause instanceof Exception) ex = (Exception)cause;
        }

        if (isUnusualError(ex))
        {
            // Not a network error? Must be a local error when handling a receive or send operation
            throw new WrapException(ex);
        }

      internalDisconnect(new TextWithArguments(CONNECTION_LOST,(ex == null) ? "" : ex));
    }


    /**
     * greeted is reset first. Under UseLagTest, data flows from the LocalConnection into the
     * wrapper's delayedReceivingCallback and then to doReceiving, and the wrapper becomes
     * _connection, so sends, buffer checks and disconnect events go through it.
     */
    protected void initializeLocalConnection(StreamPair streamPair)
    {   preConnection();


        if(UseLagTest)
        {
        	LagConnection<LocalConnection> lagConnection = new LagConnection<>(this::doReceiving);
            setLagOptions(lagConnection);
            LocalConnection connection = new LocalConnection(streamPair,lagConnection::delayedReceivingCallback,getPrefix());
           lagConnection.initialize(connection);
           prepareConnection(lagConnection);
        }
        else
        {prepareConnection(new LocalConnection(streamPair,this::doReceiving,getPrefix()));}
    }





    /**
     * Same wiring as initializeLocalConnection, with a LagInetConnection wrapping a TcpConnection
     * over the socket.
     */
    protected void initializeTcpConnection(Socket socket) throws WeirdException
    {   preConnection();

        if(UseLagTest)
        {
            LagInetConnection lagConnection = new LagInetConnection(this::doReceiving);
            setLagOptions(lagConnection);
            TcpConnection connection = new TcpConnection(socket,lagConnection::delayedReceivingCallback,getPrefix());
            lagConnection.initialize(connection);
            prepareConnection(lagConnection);
        }
        else
        {prepareConnection(new TcpConnection(socket,this::doReceiving, getPrefix()));}
    }


    protected void preConnection() { greeted = false;}

    /**
     * The disconnect listener is registered on the very object that becomes _connection, before it
     * is stored.
     */
    protected void prepareConnection(IConnection newConnection)
    {

        newConnection.eventOnDisconnected().register(this::onConnectionDisconnected);
        this._connection = newConnection;
    }

    protected abstract String getPrefix();

    /**
     * Unlike internalDisconnect, which returns silently, this throws IllegalStateException when
     * already unconnected; the String form wraps the reason with no arguments.
     */
    public void disconnect(String reason) { disconnect(new TextWithArguments(reason));}
    public void disconnect(TextWithArguments reason)
    {   if(isUnconnected()) throw new IllegalStateException("Already disconnected");
        internalDisconnect(reason);
    }

    public boolean isSending()   { return _connection.isSending();}
    public void setSending(boolean sending) { _connection.setSending(sending);}

    public void flushMessages() { _connection.flushMessages();}




    /**
     * The state becomes NOT_CONNECTED before logging and closing, so re-entrant calls, later
     * disconnect events, posted messages and protocol errors all return early. Sending is switched
     * on before handleDisconnecting, which may send a farewell.
     */
    protected void internalDisconnect(TextWithArguments reason)
    {
        if(isUnconnected()) return;
        connectionState = ConnectionState.NOT_CONNECTED;

        getLogCategory().info(getNetworkName() + " was disconnected (" + reason.toString() + ")");
        setSending(true);
        handleDisconnecting(reason);
    }

    /**
     * Acts only while the underlying connection still reports connected; a null farewell from
     * tryGetDisconnectedMessage means the no-argument disconnect is used.
     */
    protected void handleDisconnecting(TextWithArguments reason)
    {   if(_connection.isConnected())
    {   byte[] disconnectMsg = tryGetDisconnectedMessage(reason);
        if(disconnectMsg != null)
        {
            send(disconnectMsg);
            _connection.disconnect(1.0);}
        else
        {_connection.disconnect();}
    }
    }

    protected abstract byte[] tryGetDisconnectedMessage(TextWithArguments reason);

    /**
     * A UTFDataFormatException from decoding is rethrown as AppProtocolException. An
     * UnexpectedIOException is not rethrown; instead onProtocolError is posted through the
     * receiver and the rest is skipped.
     */
    private void doReceiving(ReceiverHelper receiver) throws IOException
    {

        try
        {
            try{  receivingCallback.accept(receiver);}
            catch(UTFDataFormatException ex)
            {throw new AppProtocolException(ex);}
        } catch(UnexpectedIOException ex)
        {receiver.post(() -> onProtocolError(ex));receiver.skip();}
    }



    public boolean isFullyConnected()
    {if (connectionState == ConnectionState.READY) return true; else return false;}




    /**
     * Parses at once from the ReceiverHelper and posts run(msg), so the action runs later and is
     * dropped if a disconnect happened by then.
     */
    protected void registerMessage(byte messageID, ReceivingFunction<IMessage> msgReader)
    {   Misc.notNull(msgReader);
        messageHandler.registerCallback(messageID, x ->
        {   IMessage msg = msgReader.apply(x);
        x.post(() -> run(msg));
        });
    }

    /**
     * Same as the ReceiverHelper form, but the reader sees only the receiver's Stream.
     */
    protected void registerMessage(byte messageID, ReceivingFunctionStream<IMessage> msgReader)
    {   Misc.notNull(msgReader);
        messageHandler.registerCallback(messageID, x ->
        {IMessage msg = msgReader.apply(x.Stream);
            x.post(() -> run(msg));
        });
    }

    /**
     * The handler goes through run inside the handler callback, with no post, so the same
     * unconnected check and protocol-error handling apply.
     */
    protected <T extends NetworkMessage> void registerMessage(Supplier<T> factory, ThrowingConsumer<T, AppProtocolException> handler)
    {   Misc.notNull(factory); Misc.notNull(handler);
        messageHandler.registerMessage(factory, x -> run(() -> handler.accept(x)));
    }

    public boolean isConnected()
    {if(connectionState != ConnectionState.NOT_CONNECTED) return true; else return false;}

    public boolean isUnconnected()
    {if(connectionState == ConnectionState.NOT_CONNECTED) return true; else return false;}

    public abstract boolean isVerifiedPeer();


    /**
     * Once unconnected, messages are dropped without running; an UnexpectedIOException becomes a
     * protocol-error disconnect, while other exceptions propagate.
     */
    protected void run(IMessage msg)
    {
        try
        {
            if (!isUnconnected()) msg.run();
        } catch(UnexpectedIOException ex)
        {
            onProtocolError(ex);
        }
    }

    protected abstract void registerUngreetedMessages();
    protected abstract void registerMessages();

    /**
     * Errors are logged only for verified peers; an unverified peer is disconnected with no log
     * entry.
     */
    protected void onProtocolError(String message)
    {

        if (isUnconnected()) return;

        if(isVerifiedPeer()) getLogCategory().error("Protocol error: " + message);

        protocolErrorDisconnect(message);
    }
    /**
     * Like the String form, but for a verified peer the stack trace also goes to System.out.
     */
    protected void onProtocolError(UnexpectedIOException ex)
    {
        if (isUnconnected()) return;

        if(isVerifiedPeer())
        {   getLogCategory().error("Protocol error: " + ex.getMessage());
            ex.printStackTrace(System.out);
        }

        protocolErrorDisconnect(ex);
    }

    protected void protocolErrorDisconnect(Object details)
    {
        internalDisconnect(translateProtocolError(details));
    }

    /**
     * Verified peers get PROTOCOL_ERROR and others get PROTOCOL_ERROR_EARLY, with the text or
     * exception as the single argument.
     */
    protected TextWithArguments translateProtocolError(Object textOrException)
    {
        return new TextWithArguments(isVerifiedPeer()?PROTOCOL_ERROR:PROTOCOL_ERROR_EARLY,textOrException);
    }



}
