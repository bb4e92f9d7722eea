/*
 * Runs the game server: it ticks five times per second, creates SecAgData as the shared state and
 * a Client for each connection, and adds this game's settings to the messages and info it
 * publishes. The point limits are written as a server update that each client also gets among its
 * start updates, and the secret paper option becomes a server flag and part of the browser and
 * dedicated info. Console commands change the limits and the option, and in dev mode an admin chat
 * command forces a win. Connections are refused once the data reports that the game is not
 * joinable.
 */
package com.bellavio.secag.server;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.localizer.TextWithArguments;
import com.bellavio.ioengine.game.server.GameServerApp;
import com.bellavio.ioengine.serverbrowser.BaseServerInfo;
import com.bellavio.secag.Protocol;
import com.bellavio.secag.SecAgServerInfo;
import com.bellavio.secag.SecretAgents;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Map;

public class GameServer extends GameServerApp<SecretAgents, SecAgData, SecAgPlayer, Client>
{
    public GameServer(SecretAgents game)
    {
        super(game);
        setTicksPerSecond(5.0);
        bufferBetweenTicks = false;
    }

    @Override
    protected void fillClientDisconnectByReasonMapping(Map<String, Integer> mapping)
    {
        super.fillClientDisconnectByReasonMapping(mapping);
        // Links the reason key used when refusing a connection to the game's own disconnect code.
        mapping.put("AfterSecPap", Protocol.DISCONNECT_AFTER_SECRETPAPER);
    }

    @Override
    protected void writeServerUpdate(DataOutputStream dos, int nr) throws IOException
    {
        switch(nr)
        {
            case Protocol.SERVERUPDATE_LIMIT:
                // Readers must take the game over limit first and the secret paper limit second,
                // both as shorts.
                dos.writeShort(data.pointsForGameover);
                dos.writeShort(data.pointsForSecretPaper);
                break;
            default:
                super.writeServerUpdate(dos, nr);
                break;
        }
    }

    @Override
    protected void writeStartUpdates(DataOutputStream dos, Client client) throws IOException
    {
        super.writeStartUpdates(dos, client);
        // Sent after the base start updates, so a new client learns both limits on joining.
        writeServerUpdate(dos, Protocol.SERVERUPDATE_LIMIT);
    }

    @Override
    protected int buildServerFlags()
    {
        int flags = super.buildServerFlags();
        flags = Misc.setFlag(flags, Protocol.SERVERFLAG_SECRETPAPER, data.useSecretPaper);
        return flags;
    }

    @Override
    protected BaseServerInfo createServerBrowserInfo()
    {
        SecAgServerInfo info = new SecAgServerInfo();
        info.PointLimit = data.pointsForGameover;
        info.SecretPaper = data.useSecretPaper;
        return info;
    }

    @Override
    protected boolean tryCommand(Client client, String cmd)
    {
        // "limit 30" calls setLimit(30, -1f); an unparsable number gives -1 and changes nothing,
        // but the command still counts as handled.
        if(cmd.startsWith("limit "))
        {
            int num = Misc.getAsInt(cmd.substring("limit ".length()));
            if(num != -1) data.setLimit(num, -1f);
            return true;
        }
        // "secpap_quota " does not match the "secpap " check below, because an underscore follows
        // "secpap" instead of a space.
        if(cmd.startsWith("secpap_quota "))
        {
            float num = Misc.getAsFloat(cmd.substring("secpap_quota ".length()));
            if(num != -1f) data.setLimit(-1, num);
            return true;
        }
        if(cmd.startsWith("secpap "))
        {
            // Only the exact text "1" turns secret paper on; anything else turns it off.
            data.setUseSecretPaper(cmd.substring("secpap ".length()).equals("1"));
            return true;
        }
        return super.tryCommand(client, cmd);
    }

    @Override
    protected void processChat(SecAgPlayer player, String msg)
    {
        if(Game.isDevmode())
        {
            // A null player is accepted as well as an admin, and a handled command is not passed
            // on as normal chat.
            if("/instawin".equals(msg) && (player == null || player.isAdmin()))
            {
                data.doInstawin();
                broadcast("Instawin activated");
                return;
            }
        }
        super.processChat(player, msg);
    }

    @Override
    protected SecAgDedicatedInfo createDedicatedServerInfo()
    {
        SecAgDedicatedInfo info = new SecAgDedicatedInfo();
        // Max score is reported only while a game is running, and as 0 otherwise.
        info.maxScore = data.isGameInProgress() ? data.getHighestScore() : 0;
        info.useSecretPaper = data.useSecretPaper;
        info.secretPaperLimit = data.pointsForSecretPaper;
        info.limit = data.pointsForGameover;
        return info;
    }

    @Override
    protected SecAgData createAppData()
    {
        return new SecAgData();
    }

    @Override
    protected Client createClient()
    {
        return new Client(this);
    }

    @Override
    public TextWithArguments canNotConnectBecause(Socket socket)
    {
        // Logged before the joinable check, so refused attempts still appear in the dedicated
        // chat.
        if(isUIDedi()) addDediChat(socket.getInetAddress() + " is connecting...");

        // This check comes before the base checks, so a game that cannot be joined refuses
        // everyone with this reason.
        if(!data.isJoinable()) return new TextWithArguments("AfterSecPap");
        return super.canNotConnectBecause(socket);
    }

    @Override
    protected byte[] tryGetNoConnectReasonMsg(TextWithArguments disconnect)
    {
        if(isUIDedi()) addDediChat("...but gets disconnected (" + disconnect + ")");
        return super.tryGetNoConnectReasonMsg(disconnect);
    }
}
