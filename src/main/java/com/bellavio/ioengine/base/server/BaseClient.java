/*
 * Represents one peer on the server side, driven by repeated clientTick calls. A bind overload
 * attaches either a TCP socket or a local stream pair, after which initPost arms the greeting
 * deadline and runs the subclass init. Once onGreetingReceived moves the state to READY, each tick
 * sends a ping request when the next ping is due, and onPingAnswer measures the round trip and
 * extends the message deadline. An expired deadline disconnects a remote peer but only logs an
 * error for a local one, and disconnecting removes this client from its server.
 */
package com.bellavio.ioengine.base.server;

import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.Stopwatch;
import com.bellavio.helpers.WeirdException;
import com.bellavio.helpers.localizer.TextWithArguments;
import com.bellavio.helpers.network.IInetConnection;
import com.bellavio.helpers.network.StreamPair;
import com.bellavio.ioengine.AppProtocolException;
import com.bellavio.ioengine.base.NetworkActor;

import java.net.InetAddress;
import java.net.Socket;

public abstract class BaseClient<T extends BaseServerApp<?>> extends NetworkActor
{
    /**
     * Server to which the client is connected
     */
    public final T Server;

    /**
     * Stays -1 until setSlot is called, so getName, log prefixes and the ping protocol error show
     * -1 before a slot is assigned.
     */
    private int _slotId = -1;

    /**
     * Ping time in milliseconds
     */
    protected int _ping;

    //Ticken Variablen
    protected Long sw_ping;
    /**
     * Both are stopwatch ticks: _swTimeout is the deadline for the next expected greeting or ping
     * answer, _swNextPing is the earliest time the next ping request may be sent.
     */
    protected long _swTimeout, _swNextPing;
    //Und die Flags dazu
    private boolean needsTime;
    private boolean local;
    private boolean localOwner;

    public BaseClient(T server)
    {
        this.Server = server;
        // The peer is already accepted when this object is built, so it starts by waiting for its
        // greeting; only onGreetingReceived moves it to READY.
        connectionState = ConnectionState.WAIT_FOR_GREETING;
    }

    /**
     * Tell the client his slot ID
     */
    protected void setSlot(int slotId)
    {
        this._slotId = slotId;
    }

    /**
     * Wie lange wird auf die Willkommensnachricht vom Client gewartet, bis die Verbindung abgebrochen wird?
     * @return Die Zeit in Sekunden - Standard 10
     */
    protected double getTimeoutSecondsGreeting() {
        return 10;
    }

    /**
     * Nach dem Verbindungsaufbau: In welchem Zeitintervall wird erwartet, dass Messages vom Client kommen, bis die Verbindung abgebrochen wird?
     * @return Die Zeit in Sekunden - Standard 30
     */
    protected double getTimeoutSecondsMsgs() {
        return 30;
    }

    /**
     * Wie lange wird zwischen den Pings gewartet?
     * @return Die Zeit in Sekunden - Standard 1
     */
    protected double getTimeoutSecondsNextPing() {
        return 1;
    }

    /**
     * Binds a TCP connection.
     */
    public void bind(Socket socket) throws WeirdException
    {
        initializeTcpConnection(socket);
        initPost(false);
    }

    //Für den lokalen Client
    public void bind(StreamPair connection)
    {
        initializeLocalConnection(connection);
        initPost(true);
    }

    public String getName()
    {
        return "Client #" + this.getSlotId();
    }

    public boolean isLocal() { return local;}
    public boolean isLocalOwner() { return localOwner;}
    protected void setLocalOwner(boolean lo) { localOwner = lo;}

    public int getSlotId() {
        return _slotId;
    }

    public java.net.InetAddress tryGetIPAddr()
    {
        return this._connection instanceof IInetConnection ? ((IInetConnection) this._connection).getRemoteAddress() : null;
    }

    private void initPost(boolean isLocal)
    {
        this._ping = -1;
        // init runs last, so a subclass init already sees the local flag and the armed greeting
        // deadline.
        this.setTimeout(Stopwatch.start(), getTimeoutSecondsGreeting());
        this.local = isLocal;
        this.init();
    }

    protected void setTimeout(long swNow, double timeoutSeconds) {
        this._swTimeout = swNow + Stopwatch.fromSeconds(timeoutSeconds);
    }

    protected abstract void init();

    protected void clientTick(long swNow) {
        // Holds the previous lagging flag so onLagging fires only when it changes; for example,
        // false before and an unanswered ping now gives onLagging(true), and the next tick after
        // the answer gives onLagging(false).
        boolean neededTime = needsTime;
        if (!checkTimeout(swNow)) {
            if (!isLocal()) {
                this.disconnect("Timeout");
                return;
            } else {
                getLogCategory().error("Local client would time out now. Fix your code!");
            }
        }
        // Pings are only sent or checked once the greeting has arrived.
        if (connectionState == ConnectionState.READY) {
            //Wenn needsTime == true, dann trifft !checkPing() zu. Deswegen !
            needsTime = !checkPing(swNow);
        }
        this.networkTick();
        
        if (connectionState == ConnectionState.READY && needsTime != neededTime) {
            onLagging(needsTime);
        }
    }

    protected void onLagging(boolean isLagging) {}

    public boolean needsTime()
    {
        return this.needsTime;
    }

    private boolean checkTimeout(long swNow)
    {
        if (this._swTimeout > swNow) return true;
        return false;
    }

    private boolean checkPing(long swNow)
    {
        // Returns true while no ping is due; when one is due but the previous request is still
        // unanswered, returns false, marking the client as lagging. Example with the 1 second
        // default: a request sent at t=0 schedules the next for t=1, and no answer by then means
        // lagging.
        if (this._swNextPing > swNow) return true;

        if (this.sw_ping != null)
        {
            //Ping-Timeout: die letzte Anfrage ist noch unbeantwortet
            return false;
        }                
        this.sw_ping = swNow;
        this.setNextPing(swNow);

        // sw_ping holds the send time until onPingAnswer clears it, which also blocks a second
        // request from going out.
        this.send(this.msgPingRequest());

        return true;
    }
    private void setNextPing(long swNow)
    {
        this._swNextPing = swNow + Stopwatch.fromSeconds(this.getTimeoutSecondsNextPing());
    }

    public void kick(boolean ban)
    {
        this.disconnect(new TextWithArguments(ban ? "Banned" : "Kicked"));
    }

    /**
     * Returns the ping time in milliseconds
     */
    public char getPing()
    {
        // Clamps into the char range, so the initial -1 reads as 0 and anything above 65535 ms
        // saturates.
        return (char) Misc.clamp(this._ping, 0, 65535);
    }

    @Override
    protected void handleDisconnecting(TextWithArguments reason) {
        ((BaseServerApp) this.Server).removeClient(this);

        super.handleDisconnecting(reason);
    }

    protected abstract byte[] msgPingRequest();

    protected void onPingAnswer() throws AppProtocolException
    {
        // A ping answer is only valid while a request is outstanding, that is, while sw_ping holds
        // its send time.
        if (sw_ping == null) {
            throw new AppProtocolException("Client " + this.getSlotId() + " sent pinganswer without previous request.");
        }
        long swNow = Stopwatch.start();

        this.setTimeout(swNow, this.getTimeoutSecondsMsgs());

        int ping = (int)Stopwatch.getMillis(sw_ping, swNow);
        this.sw_ping = null;
        // The next ping is scheduled one interval after the answer, not after the request, so
        // requests never overlap.
        this.setNextPing(swNow);
        this.onPing(ping);
    }

    protected void onGreetingReceived() {
        connectionState = ConnectionState.READY;
        // Replaces the 10 second greeting deadline with the 30 second message deadline.
        this.setTimeout(Stopwatch.start(), getTimeoutSecondsMsgs());

        this.Server.checkEmpty();
    }

    protected void onPing(int newPing)
    {
        if (this._ping != newPing)
        {
            this._ping = newPing;
            this.onNewPing();
        }
    }

    protected abstract void onNewPing();

    @Override
    protected String getNetworkName() {
        InetAddress inetAddress = this.tryGetIPAddr();
        return this.getName() + " (" +
                this.getSlotId() + " | " +
                (inetAddress == null ? "local" : inetAddress) +
                ")"
                ;
    }

    @Override
    protected String getPeerName() {
        return this.getNetworkName();
    }

    @Override
    protected String getPrefix() {
        return "SrvClient " + this.getSlotId();
    }

    @Override
    protected Log.Category getLogCategory() {
        return Log.Server;
    }
}
