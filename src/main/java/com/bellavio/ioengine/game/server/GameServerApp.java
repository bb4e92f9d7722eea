/*
 * Runs the game-specific side of a server on top of ServerApp: it assigns connecting clients to
 * player slots, applies text commands, relays chat and announces itself to LAN and internet server
 * browsers. Outgoing protocol messages are built by the msg* methods, which each write a
 * message-type byte and a payload to Net and return the bytes from Dh.finish(), so each message
 * must be finished before the next one starts. Server and player updates send a bitmask of part
 * numbers followed by each part, which subclasses extend by overriding writeServerUpdate or
 * writePlayerUpdate. Each serverTick buffers everything the game tick sends and flushes it in one
 * go.
 */
package com.bellavio.ioengine.game.server;

import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MiscLINQ;
import com.bellavio.helpers.VWaiter;
import com.bellavio.helpers.WrapException;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.io.MiscIO;
import com.bellavio.helpers.localizer.TextWithArguments;
import com.bellavio.helpers.network.util.IpVersion;
import com.bellavio.ioengine.app.server.DedicatedInfo;
import com.bellavio.ioengine.app.server.ServerApp;
import com.bellavio.ioengine.base.BaseProtocol;
import com.bellavio.ioengine.game.GameProtocol;
import com.bellavio.ioengine.game.NetworkGame;
import com.bellavio.ioengine.serverbrowser.BaseServerInfo;
import com.bellavio.ioengine.serverbrowser.server.ServerBrowserServer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 *
 * This class contains the server parts which are closely linked to the game:
 * player slots, game/player update messages, commands, chat and server browser announcing.
 *
 * @param <G> the ServerApp's Game's type
 * @param <D> the ServerApp's GameData's type
 * @param <P> the ServerApp's GameData's Player's type
 * @param <C> the ServerApp's GameClient's type
 */
public abstract class GameServerApp<

        G extends NetworkGame<?, ? extends GameServerApp<G, D, P, C>, ?, ?>,

        D extends GameData<P, ? extends GameServerApp<G, D, P, C>, C>,
        P extends Player<D, ? extends GameServerApp<G, D, P, C>, C, ? extends BaseAI<P, D>>,

        C extends GameClient<? extends GameServerApp<G, D, P, C>, D, P>>

        extends ServerApp<D, C>
{

    /**
     * One-byte messages that carry only their message-type code, so they can be sent as they are
     * without going through Net.
     */
    public static final byte[] MSG_START_BLOCK = new byte[]{GameProtocol.S_MSG_START_BLOCK};
    public static final byte[] MSG_END_BLOCK = new byte[]{GameProtocol.S_MSG_END_BLOCK};


    protected static final byte[] MSG_PINGREQUEST = new byte[]{GameProtocol.S_MSG_PINGREQUEST};
    /**
     * Maps a player-removal reason key to the protocol code written by msgRemovePlayer; it is
     * filled once in the constructor.
     */
    private final Map<Object, Integer> removeReasonProtocolMapping = new HashMap<>();
    /**
     * Adds game-level reasons on top of the base entries; the super call runs first, so an equal
     * key here would replace the base value.
     */
    @Override
    protected void fillClientDisconnectByReasonMapping(Map<String, Integer> mapping)
    {
        super.fillClientDisconnectByReasonMapping(mapping);
        mapping.put("Custom", GameProtocol.DISCONNECT_CUSTOM_KICK);
        mapping.put("TooManyLocalPlayers", GameProtocol.DISCONNECT_TOOMANYLOCALPLAYERS);
        mapping.put("GameInProgress", GameProtocol.DISCONNECT_GAMEINPROGRESS);
    }
    /**
     * Keys are the TextWithArguments.Text values used for removal reasons; a key missing here is
     * sent as REASON_GENERIC by tryGetRemoveReason.
     */
    protected void fillRemoveReasonProtocolMapping(Map<Object, Integer> mapping)
    {
        mapping.put("Kicked", GameProtocol.REASON_KICK);
        mapping.put("Banned", GameProtocol.REASON_BAN);
        mapping.put("Protocol", GameProtocol.REASON_PROTOCOL_ERROR);
        mapping.put("Not_A_Peer", GameProtocol.REASON_NOT_A_CLIENT);
        mapping.put("Timeout", GameProtocol.REASON_TIMEOUT);
        mapping.put("Quit", GameProtocol.REASON_LEFT);

        mapping.put("ConnectionLost", GameProtocol.REASON_CONNECTION_LOST);
        mapping.put("Version", GameProtocol.REASON_WRONG_VERSION);
        mapping.put("Overflow", GameProtocol.REASON_OVERFLOW);

        mapping.put("Custom", GameProtocol.REASON_CUSTOM_KICK);
    }
    /**
     * Never returns null, so msgRemovePlayer always has a code to send, unlike tryMsgDisconnect,
     * which gives up when a reason is unknown.
     */
    public int tryGetRemoveReason(Object reasonID)
    {
        Integer reason = removeReasonProtocolMapping.get(reasonID);
        if (reason == null)
            return GameProtocol.REASON_GENERIC;//undefined reason
        return reason;
    }


    public final G Game;
    private String[] startArgs;

    /**
     * Random non-zero ID identifying this server in the server browser.
     */
    private final int _lanServerId;

    /**
     * Unsigned 16-bit port used for the internet heartbeat; null means the server's own port is
     * used.
     */
    protected Character _specialInternetServerBrowserPort;
    protected boolean _announceLAN, _announceInternet;
    private ServerBrowserServer _serverBrowser;
    /**
     * Waiters from earlier server browsers; restartServerBrowser blocks on all of them before it
     * opens new ones, and the same list is handed to each new ServerBrowserServer.
     */
    private final ArrayList<VWaiter> _previousServerBrowserClosingBlockers;
    private VTask _taskServerBrowserRestarter;

    /**
     * Whether messages stay buffered between server ticks.
     *
     * @see #setBufferMessages(boolean)
     */
    protected boolean bufferBetweenTicks = true;


    /**
     * Encoded password, or null when the server has no password; fillServerBrowserInfo reports
     * HasPassword from this null check.
     */
    protected byte[] _passwordBytes;


    public GameServerApp(G game)
    {
        super();
        _previousServerBrowserClosingBlockers = new ArrayList<>();

        Game = game;

        //Make sure it is something else than 0
        int lanServerId = 0;
        while (lanServerId == 0) lanServerId = ThreadLocalRandom.current().nextInt();
        _lanServerId = lanServerId;

        // Called from the constructor, so a subclass override runs before the subclass's own
        // constructor body and must not depend on its fields.
        fillRemoveReasonProtocolMapping(removeReasonProtocolMapping);
    }

    /**
     * Used as the info supplier of the ServerBrowserServer, so a fresh snapshot is built each time
     * the browser asks, not once at start.
     */
    protected BaseServerInfo createNewServerBrowserInfo()
    {
        BaseServerInfo info = createServerBrowserInfo();
        fillServerBrowserInfo(info);
        return info;
    }

    protected BaseServerInfo createServerBrowserInfo()
    {
        return new BaseServerInfo();
    }

    protected void fillServerBrowserInfo(BaseServerInfo info)
    {
        info.ServerIdentify = getProtocol().getSBServerIdentify();
        info.Name = getName();
        info.ServerId = _lanServerId;
        info.VersionRaw = getServerVersion();
        info.TcpPort = getPort();
        info.NumBots = data.countAIs();
        // Bots occupy slots, so they are subtracted: with 6 used slots, 2 bots and 8 max players,
        // the browser shows 4 of 6 human players.
        info.NumHumanPlayers = data.countUsedSlots() - info.NumBots;
        info.MaxHumanPlayers = data.getMaxPlayers() - info.NumBots;
        info.InProgress = data.isGameInProgress();
        info.Open = data.isOpenGame();
        info.HasPassword = getPasswordBytes() != null;
    }

    @Override
    protected void onStopping()
    {
        super.onStopping();
        // Disposes the current browser and cancels the pending restart; the early return in
        // restartServerBrowser keeps a new one from starting once the server no longer counts as
        // running or networked.
        restartServerBrowser();
    }

    @Override
    protected void onNetworkStarted()
    {
        restartServerBrowser();
    }

    /**
     * Restarts right away so the new announce settings take effect; with both flags false the
     * browser is only torn down.
     */
    public void setAnnounce(boolean toLAN, boolean toInternet, Character internetPort)
    {
        _announceLAN = toLAN;
        _announceInternet = toInternet;
        _specialInternetServerBrowserPort = internetPort;
        restartServerBrowser();
    }

    private void showNetworkFailMessage(String prefix, Exception reason)
    {
        broadcast(Game.getLocalizer().translate("_Chat_Server_" + prefix, reason));
    }

    /**
     * Stops the current server browser and, if the server is running with announcing enabled,
     * starts a new one. The server browser is restarted every 24 hours.
     */
    protected void restartServerBrowser()
    {
        //Cancel a pending restart
        if (_taskServerBrowserRestarter != null)
        {
            if (_taskServerBrowserRestarter.isRunning())
                _taskServerBrowserRestarter.cancel();
            _taskServerBrowserRestarter = null;
        }

        if (_serverBrowser != null)
        {
            _serverBrowser.dispose();
            _serverBrowser = null;
        }
        // Returns after the teardown, so stopping, a network that is not up, or disabled
        // announcing all leave no browser and no restart timer.
        if (!this.isRunning() || !this.networkStarted || !_announceInternet && !_announceLAN)
            return;

        //Wait until previous server browsers have closed
        {
            // Blocks the calling thread until every earlier browser has closed, so old and new
            // browsers never hold the ports at the same time.
            for (VWaiter waiter : _previousServerBrowserClosingBlockers)
                waiter.waitBlocking();
            _previousServerBrowserClosingBlockers.clear();
        }

        final GameProtocol protocol = getProtocol();

        _serverBrowser = new ServerBrowserServer(protocol.getSBClientIdentify(), this::createNewServerBrowserInfo, _previousServerBrowserClosingBlockers);
        // The char port is unsigned, so it can hold any port from 0 to 65535.
        char internetHeartbeatPort = _specialInternetServerBrowserPort == null ? port : _specialInternetServerBrowserPort;
        {
            final IpVersion preferredIpVersion = Game.getPreferredIpVersion();
            // Both the announce flag and the browser's own EnableInternet must be true before
            // anything is sent to the internet.
            if (_announceInternet && _serverBrowser.EnableInternet)
            {
                // try start a plain UDP server, then the MasterServer heartbeat
                try
                {
                    _serverBrowser.tryStartPlainUdp(
                            internetHeartbeatPort,
                            _hostAddress != null ? _hostAddress : preferredIpVersion.AnyAddress,
                            t -> showNetworkFailMessage("NoInternet", t)
                    );
                } catch (SocketException e)
                {
                    //failed, so use the server's own port for the heartbeat
                    showNetworkFailMessage("NoInternet", e);
                    // The plain UDP server could not be opened on the chosen port, so the master
                    // server is told the game port instead.
                    internetHeartbeatPort = this.port;
                }

                var masterServerURL = protocol.getMasterServerURL();
                // Without a master server URL, internet announcing does only the plain UDP part.
                if (masterServerURL != null)
                {
                    _serverBrowser.startMasterServerHeartbeat(
                            masterServerURL,
                            internetHeartbeatPort);
                }
            }

            if (_announceLAN)
            {
                _serverBrowser.startLAN(protocol.getLANPorts(), protocol.getLANMulticastAddresses(), preferredIpVersion, _hostAddress,
                        t -> showNetworkFailMessage("NoLAN", t)
                );
            }
        }


        // set up ServerBrowserServer restart after a period of time
        _taskServerBrowserRestarter = VTask.delay(/*24h*/60.0 * 60.0 * 24.0);
        // restart the server browser
        _taskServerBrowserRestarter.await(this::restartServerBrowser);
    }

    /**
     * Set the commands to run when the server starts, for example "maxplayers 5".
     *
     * @param args The arguments to run at startup.
     */
    public void setStartArgs(String[] args)
    {
        // Consumed once by onServerStarted, which clears the array afterwards.
        this.startArgs = args;
    }

    @Override
    public void setName(String name)
    {
        super.setName(name);
        // Pushes the new name to clients that are already connected; update does nothing while
        // there are none.
        update(GameProtocol.SERVERUPDATE_NAME);
    }

    @Override
    protected void onServerStarted()
    {
        //execute start arguments
        if (startArgs != null)
        {
            for (String arg : startArgs)
                doCommand(arg);
            // Cleared so a later start of the same instance does not apply the commands again.
            startArgs = null;
        }
        super.onServerStarted();

        // Slot checking starts only after the start commands ran, so settings such as maxplayers
        // are in place before checkSlots looks at the slots.
        data.checkingSlots = false;
        data.checkSlots();
    }


    protected void writeServerUpdate(DataOutputStream dos, int nr) throws IOException
    {
        switch (nr)
        {
            case GameProtocol.SERVERUPDATE_MAXPLAYERS:
                // Written as one byte, so only the low 8 bits of the player limit are sent.
                dos.writeByte(data.getMaxPlayers());
                break;
            case GameProtocol.SERVERUPDATE_FLAGS:
                MiscIO.writePacked(dos, buildServerFlags());
                break;
            case GameProtocol.SERVERUPDATE_NAME:
                dos.writeUTF(getName());
                break;
            default:
                // Any part number not handled here or in a subclass override ends message building
                // with this exception.
                throw new RuntimeException("Unknown server update part (" + nr + ")");
        }
    }

    /**
     * Sends the three base parts in a fixed order without a mask, so the client must read them in
     * the same order.
     */
    protected void writeStartUpdates(DataOutputStream dos, C c) throws IOException
    {
        writeServerUpdate(dos, GameProtocol.SERVERUPDATE_FLAGS);
        writeServerUpdate(dos, GameProtocol.SERVERUPDATE_MAXPLAYERS);
        writeServerUpdate(dos, GameProtocol.SERVERUPDATE_NAME);
    }


    public void update(int... updateNrs)
    {
        // Skips building a message nobody would receive.
        if (this.isEmpty())
            return;
        sendToAll(msgServerupdate(updateNrs));
    }


    public void updateFlags()
    {
        update(GameProtocol.SERVERUPDATE_FLAGS);
    }

    protected int buildServerFlags()
    {
        int flags = 0;

        flags = Misc.setFlag(flags, GameProtocol.SERVERFLAG_OPEN, data.isOpenGame());
        flags = Misc.setFlag(flags, GameProtocol.SERVERFLAG_SINGLEPLAYER, data.isSingleplayer());

        return flags;
    }

    /**
     * The mask has bit n set for each part n, so parts 1 and 3 give 0b1010 = 10; the parts then
     * follow in ascending order, which the check below enforces.
     */
    protected byte[] msgServerupdate(int... updateNrs)
    {
        try
        {
            Net.write(GameProtocol.S_MSG_SERVERUPDATE);
            int nrsFlag = 0;
            for (int nr : updateNrs)
                nrsFlag |= 1 << nr;
            MiscIO.writePacked(Net, nrsFlag);

            int lastNr = -1;
            for (int i = 0; i < updateNrs.length; i++)
            {
                int nr = updateNrs[i];
                // Rejects descending or repeated numbers: {3, 1} fails at 1, and {2, 2} fails at
                // the second 2.
                if (nr <= lastNr)
                    throw new IllegalArgumentException("Elements must be passed in numerical order (doubles forbidden)! (got " + updateNrs.length + ": " + Misc.join(", ", updateNrs) + ")");
                lastNr = nr;
                writeServerUpdate(Net, updateNrs[i]);
            }
        } catch (IOException e)
        {
            throw new WrapException(e);
        }
        return Dh.finish();
    }

    /**
     * Works like msgServerupdate, but the player's number comes first, and full is handed on to
     * writePlayerUpdate for the parts that use it.
     */
    protected byte[] msgPlayerupdate(P player, boolean full, int... updateNrs)
    {
        try
        {
            Net.write(GameProtocol.S_MSG_PLAYERUPDATE);
            // Net.write(int) keeps only the low 8 bits, so the player number must lie in 0 to 255
            // to arrive intact.
            Net.write(player.getNr());

            int nrsFlag = 0;
            for (int nr : updateNrs)
                nrsFlag |= 1 << nr;
            MiscIO.writePacked(Net, nrsFlag);

            int lastNr = -1;
            for (int i = 0; i < updateNrs.length; i++)
            {
                int nr = updateNrs[i];
                if (nr <= lastNr)
                    throw new IllegalArgumentException("Elements must be passed in numerical order (doubles forbidden)! (got " + updateNrs.length + ": " + Misc.join(",", updateNrs) + ")");
                lastNr = nr;
                writePlayerUpdate(Net, player, updateNrs[i], full);
            }
        } catch (IOException e)
        {
            throw new WrapException(e);
        }
        return Dh.finish();
    }

    /**
     * Subclasses can add further update parts by handling the extra cases
     * and calling this method for all others.
     */
    protected void writePlayerUpdate(DataOutputStream dos, P player, int nr, boolean full) throws IOException
    {
        switch (nr)
        {
            case GameProtocol.PLAYERUPDATE_FLAGS:
                MiscIO.writePacked(dos, player.buildFlags());
                break;
            case GameProtocol.PLAYERUPDATE_NAME:
                dos.writeUTF(player.getName());
                break;
            case GameProtocol.PLAYERUPDATE_PING:
                // Ping goes out as an unsigned 16-bit char.
                dos.writeChar(player.getPing());
                break;
            default:
                throw new RuntimeException("Unknown player update part (" + nr + ")");
        }
    }

    public byte[] msgCommand(String cmd)
    {
        try
        {
            Net.write(GameProtocol.S_MSG_COMMAND);
            Net.writeUTF(cmd);
        } catch (IOException e)
        {
            throw new WrapException(e);
        }
        return Dh.finish();
    }

    /**
     * Tells a client that the local player with this Id could not join.
     */
    public byte[] msgNojoin(GameClient.LocalPlayerInfo info)
    {
        try
        {
            Net.write(GameProtocol.S_MSG_NOJOIN);
            Net.write(info.Id);
        } catch (IOException e)
        {
            throw new WrapException(e);
        }
        return Dh.finish();
    }

    public byte[] msgJoin(P player)
    {
        try
        {
            Net.write(GameProtocol.S_MSG_JOIN);
            player.getClient().writeStartPlayerInfo(Net, player);
        } catch (IOException e)
        {
            throw new WrapException(e);
        }
        return Dh.finish();
    }

    public byte[] msgAddPlayer(PlayerSlot s)
    {
        try
        {
            Net.write(GameProtocol.S_MSG_ADDPLAYER);
            Net.write(s.getNr());
            s.getPlayer().writeStartInfo(Net);
        } catch (IOException e)
        {
            throw new WrapException(e);
        }
        return Dh.finish();
    }

    /**
     * Both slot numbers are written as single bytes, in the order given.
     */
    public byte[] msgSwapSlot(int slot1, int slot2)
    {
        try
        {
            Net.write(GameProtocol.S_MSG_SWAPSLOT);
            Net.write(slot1);
            Net.write(slot2);
        } catch (IOException e)
        {
            throw new WrapException(e);
        }
        return Dh.finish();
    }

    public byte[] msgConnecting(PlayerSlot s)
    {
        try
        {
            Net.write(GameProtocol.S_MSG_CONNECTING);
            Net.write(s.getNr());
        } catch (IOException e)
        {
            throw new WrapException(e);
        }
        return Dh.finish();
    }

    /**
     * Returns null when the reason text has no protocol code, which callers such as
     * tryGetNoConnectReasonMsg pass on as no message.
     */
    public byte[] tryMsgDisconnect(TextWithArguments reason)
    {
        Integer reasonID = getProtocolDisconnectReason(reason.Text);
        if (reasonID == null)
            return null;
        return msgDisconnect(reasonID, reason);
    }

    private byte[] msgDisconnect(int reason, TextWithArguments arguments)
    {
        try
        {
            Net.write(GameProtocol.S_MSG_DISCONNECT);
            Net.write(reason);
            writeDisconnectParams(Net, reason, arguments, false);
        } catch (IOException e)
        {
            throw new WrapException(e);
        }
        return Dh.finish();
    }

    /**
     * Only "Custom" and "Version" have extra payload; any other reason text writes nothing after
     * the code. "Custom" needs a String in Args[0]; "Version" needs one only when removeReason is
     * true.
     */
    protected void writeDisconnectParams(DataOutputStream out, int reason, TextWithArguments arguments, boolean removeReason) throws IOException
    {
        switch (arguments.Text)
        {
            case "Custom":
                out.writeUTF((String) arguments.Args[0]);
                break;
            case "Version":
                // A removal message sends the version given in Args[0], while a disconnect sends
                // this server's own version.
                out.writeUTF(removeReason ? (String) arguments.Args[0] : Game.getVersion());
                break;
        }
    }

    public byte[] msgRemovePlayer(P p, TextWithArguments reason)
    {
        try
        {
            Net.write(GameProtocol.S_MSG_REMOVEPLAYER);
            Net.write(p.getNr());
            int reasonID = tryGetRemoveReason(reason.Text);
            Net.write(reasonID);
            writeDisconnectParams(Net, reasonID, reason, true);
        } catch (IOException e)
        {
            throw new WrapException(e);
        }
        return Dh.finish();
    }

    public byte[] msgChat(int pl, String msg)
    {
        try
        {
            Net.write(GameProtocol.S_MSG_CHAT);
            Net.write(pl);
            Net.writeUTF(msg);
        } catch (IOException e)
        {
            throw new WrapException(e);
        }
        return Dh.finish();
    }

    public byte[] msgGreeting(C me)
    {
        try
        {
            Net.write(GameProtocol.S_MSG_GREETING);
            writeGreeting(Net, me);
        } catch (IOException e)
        {
            throw new WrapException(e);
        }
        return Dh.finish();
    }

    public int getMaxPlayersForClient(C client)
    {
        return 1;
    }

    @Override
    protected void onNetworkFailed()
    {
        C client = tryGetLocalClient(true);
        if (client != null)
            client.send(msgDisconnect(BaseProtocol.DISCONNECT_NETWORKFAIL, new TextWithArguments("")));
    }

    public void sendCommand(String cmd)
    {
        sendToAll(msgCommand(cmd));
    }


    /**
     * If the server is running, {@link #doCommand(String)} gets executed
     */
    public void processCommand(String cmd)
    {
        if (this.running)
            doCommand(cmd);
    }

    protected void doCommand(String cmd)
    {
        // A null client marks the command as coming from the server itself.
        if (!tryCommand(null, cmd))
            Log.Server.error("Command '" + cmd + "' not found");
    }

    /**
     * @return True when the command was handled. False if the command wasn't found
     */
    protected boolean tryCommand(C client, String cmd)
    {
        if (cmd.startsWith("maxplayers "))
        {
            String lastArg = cmd.substring("maxplayers ".length());
            int num = Misc.getAsInt(lastArg);
            // A result of -1 is skipped, yet the command still counts as handled, so a bad number
            // such as "maxplayers x" gives no error log.
            if (num != -1)
                data.setMaxPlayers(num);
            return true;
        }
        if (cmd.startsWith("opengame "))
        {
            String arg = cmd.substring("opengame ".length());
            boolean open = arg.equals("1");
            // Only "1" and "0" change the setting; any other argument is silently accepted as
            // handled.
            if (open || arg.equals("0"))
                data.setOpenGame(open);
            return true;
        }
        if (cmd.startsWith("servername "))
        {
            String name = cmd.substring("servername ".length());
            setName(name);
            return true;
        }
        if (cmd.startsWith("password "))
        {
            String pw = cmd.substring("password ".length());
            // "password " followed by nothing passes an empty string, which setPassword turns into
            // no password.
            setPassword(pw);
            return true;
        }
        return false;
    }

    public String getServerVersion()
    {
        return Game.getVersion();
    }

    @Override
    protected TextWithArguments canNotConnectBecause(Socket socket)
    {
        // With midgame joining allowed, a join is refused only when the game is running and
        // closed; without it, running or closed alone is enough. Running and open gives true,
        // true, false in the first clause, so the join goes ahead.
        if (//game in progress and closed, while midgame joining is allowed...
                data.isMidgameJoiningAllowed() && data.isGameInProgress() && !data.isOpenGame()
                        //...or game in progress or closed, while midgame joining is not allowed
                        || !data.isMidgameJoiningAllowed() && (data.isGameInProgress() || !data.isOpenGame()))
        {
            return new TextWithArguments("GameInProgress");
        }

        //game is full
        if (data.tryGetFreeSlot() == null)
        {
            return new TextWithArguments("Full");
        }

        return null;
    }

    @Override
    protected byte[] tryGetNoConnectReasonMsg(TextWithArguments disconnect)
    {
        return tryMsgDisconnect(disconnect);
    }


    @Override
    protected void onSuccessfulConnect(C c)
    {
        PlayerSlot slot = data.tryGetFreeSlot();
        if (slot == null)
            throw new IllegalStateException("No slot available. Did you forget to set maxplayers?");
        data.addClientPlayer(slot, c, 0);
    }

    @Override
    protected void serverTick()
    {
        // Everything the tick sends is collected and flushed in one go; afterwards buffering goes
        // back to bufferBetweenTicks, so with false, messages between ticks go out directly.
        setBufferMessages(true);

        gameServerTick();

        flushMessages();
        setBufferMessages(bufferBetweenTicks);
    }

    protected void gameServerTick()
    {
        data.tick();
    }

    /**
     * Displays the message for this server.
     * A UI dedicated server shows it in its chat; without a local client it is also logged.
     *
     * @param text The message to send to the players.
     */
    public void broadcast(String text)
    {
        // Same condition as isUIDedi; the text is then also sent to clients and bots through
        // broadcast(null, text).
        if (isDedicated() && !Game.isHeadless())
            addDediChat(text);
        else if (tryGetLocalClient(true) == null)
            Log.Server.info("Broadcast: " + text);

        broadcast(null, text);
    }

    /**
     * Sends a chat message with the corresponding player's name
     *
     * @param sender The source sender, or null for server to show up.
     * @param text   The text to display as the message's body
     */
    public void broadcast(P sender, String text)
    {
        if (!this.isEmpty())
            sendToAll(msgChat(sender == null ? GameProtocol.SLOT_SYSTEM : sender.getNr(), text));
        // Bots get the message even when no client is connected.
        data.sendToBots(sender, text);
    }


    @Override
    protected void fillDediInfo(DedicatedInfo info)
    {
        super.fillDediInfo(info);

        // Works because createDedicatedServerInfo returns a GameDedicatedInfo; a subclass that
        // overrides it must keep returning that type.
        GameDedicatedInfo ginfo = (GameDedicatedInfo) info;
        ginfo.time_sessionRunning = data.getSessionTime();

        ginfo.inProgress = data.isGameInProgress();
        ginfo.open = data.isOpenGame();
        ginfo.numAIs = data.countAIs();
    }

    @Override
    protected void insertClientSlotDediInfo(DedicatedInfo info, C client, DedicatedInfo.ClientSlot slot)
    {
        super.insertClientSlotDediInfo(info, client, slot);

        GameDedicatedInfo.GameClientSlot cs = (GameDedicatedInfo.GameClientSlot) slot;
        cs.version = Misc.sanitizeVersion(client.getVersion());
        cs.admin = client.isAdmin();
    }

    @Override
    protected GameDedicatedInfo createDedicatedServerInfo()
    {
        return new GameDedicatedInfo();
    }

    public boolean isUIDedi()
    {
        return this.isDedicated() && !Game.isHeadless();
    }


    @Override
    protected boolean wholeEngineStopped()
    {
        return Game.isStopped();
    }


    protected void onChatReceived(P player, String msg)
    {
        if (isDedicated())
        {
            // Echoes the line into the dedicated chat before it is relayed; a null player is shown
            // as "(console)".
            addDediChat((player == null ? "(console)" : player.getName()) + ": " + msg);
        }
        processChat(player, msg);
    }

    /**
     * @param player The player who sent the message. Null for the console.
     * @param msg    The message
     */
    protected void processChat(P player, String msg)
    {
        // Calls the two-argument broadcast, not broadcast(String), so console input is not added
        // to the dedicated chat a second time.
        broadcast(player, msg);
    }


    public void onDedicatedInput(String text)
    {
        // Console input is handled as chat from a null player, so it reaches clients as a system
        // message.
        onChatReceived(null, text);
    }

    @Override
    public GameProtocol getProtocol()
    {
        return Game.getProtocol();
    }


    protected void writeGreeting(DataOutputStream dos, C client) throws IOException
    {

        //write game protocol greeting
        dos.writeBytes(this.getProtocol().getServerGreeting());

        // Subclasses insert their data here, between the protocol greeting and the slot data, and
        // must keep the same order on the client side.
        writeGreetingMisc(dos, client);

        //insert the slot data
        data.writeStartInfo(dos, client);
    }

    /**
     * Writes the greeting part between the protocol greeting and the slot data.
     *
     * @see #writeGreeting(DataOutputStream, GameClient)
     */
    protected void writeGreetingMisc(DataOutputStream dos, C client) throws IOException
    {
        //version
        dos.writeUTF(getServerVersion());
    }

    public void addDediChat(String msg)
    {
        Game.addDediChat(msg);
    }

    @Override
    protected int getMaxClients()
    {
        // Client limit comes from the protocol rather than from the current maxplayers setting.
        return getProtocol().getMaxPlayers();
    }


    public C tryGetClientByName(C butNotThisOne, String name)
    {
        // Returns the first fully connected client, other than butNotThisOne, whose name equals
        // the given one with exact, case-sensitive matching, or null when none does.
        return MiscLINQ.firstOrDefault(_clients, x -> x.isFullyConnected() && x != butNotThisOne && x.getName().equals(name));
    }


    public void setPassword(String password)
    {
        // Null or empty turns the password off; anything else is stored only in the protocol's
        // encoded form.
        _passwordBytes = Misc.isNullOrEmpty(password) ? null : getProtocol().getPasswordBytes(password);
    }

    public byte[] getPasswordBytes()
    {
        return _passwordBytes;
    }
}
