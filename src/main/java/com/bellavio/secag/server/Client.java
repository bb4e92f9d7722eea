/*
 * Handles one connected client of the game server and turns its incoming action messages into
 * calls on the shared game data. Registration adds a handler for C_Action on top of the base
 * messages, and onAction looks up the acting player and checks admin rights or the current turn
 * state before changing anything. Rejected turn, safe placement and secret paper actions answer
 * with a "wrong_number_of_players" command instead of an error. When the dedicated server UI is
 * active, joins and disconnects are logged to its chat with name, slot and IP address.
 */
package com.bellavio.secag.server;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.localizer.TextWithArguments;
import com.bellavio.ioengine.AppProtocolException;
import com.bellavio.ioengine.game.server.GameClient;
import com.bellavio.secag.Protocol;
import com.bellavio.secag.TurnState;
import com.bellavio.secag.dtos.C_Action;
import com.bellavio.secag.dtos.S_TipAccepted;

public class Client extends GameClient<GameServer, SecAgData, SecAgPlayer>
{
    public Client(GameServer server)
    {
        super(server);
    }

    @Override
    protected void handleDisconnecting(TextWithArguments reason)
    {
        if(Server.isUIDedi()) Server.addDediChat(getName() + " (" + getSlotId() + " | " + tryGetIPAddr() + ") has disconnected (" + reason + ")");
        super.handleDisconnecting(reason);
    }

    protected void sendFixWrongNumberOfPlayers()
    {
        sendCommand("wrong_number_of_players");
    }

    @Override
    protected void registerMessages()
    {
        super.registerMessages();

        registerMessage(C_Action::new, this::onAction);
    }

    /**
     * Actions naming a player this client cannot resolve are dropped silently, and any action code
     * not listed throws so the protocol layer can handle the bad message.
     */
    private void onAction(C_Action evt) throws AppProtocolException
    {
        SecAgPlayer player = getPlayer(evt.Who);
        if(player == null) return;
        SecAgData data = getData();
        switch(evt.Action)
        {
            case Protocol.ACTION_START:
                // Only an admin can start, and only while no game runs.
                if(player.isAdmin() && !data.isGameInProgress()) data.startStarting();
                break;
            case Protocol.ACTION_READY:
                // Param 1 marks the player ready and any other value clears it; changes are
                // ignored once starting has begun.
                if(!data.isStarting()) player.setReady(evt.Param == 1);
                break;
            case Protocol.ACTION_KICK:
                // Admins may kick any player number except the primary player of this client.
                if(player.isAdmin() && evt.Param != getPrimaryPlayer().getNr()) data.tryKick(evt.Param, false);
                break;
            case Protocol.ACTION_BAN:
                if(player.isAdmin() && evt.Param != getPrimaryPlayer().getNr()) data.tryKick(evt.Param, true);
                break;
            case Protocol.ACTION_ADDAI:
                if(player.isAdmin()) data.tryAddAI();
                break;
            case Protocol.ACTION_ROLLTHEDICE:
                if(data.isCurrentPlayer(player, TurnState.RollTheDice)) data.rollTheDice();
                break;
            case Protocol.ACTION_TURNDONE:
                if(data.isCurrentPlayer(player, TurnState.Turn)) data.doTurn(evt.Params);
                else sendFixWrongNumberOfPlayers();
                break;
            case Protocol.ACTION_PLACESAFE:
                // The position is clamped into 0..11, so 15 becomes 11 and -3 becomes 0.
                if(data.isCurrentPlayer(player, TurnState.ChooseSafePos)) data.placeSafe(Misc.clamp(evt.Param, 0, 11));
                else sendFixWrongNumberOfPlayers();
                break;
            case Protocol.ACTION_SUBMITSECRETPAPER:
                // Passing null checks only the phase, so any player of this client may submit
                // while papers are being collected.
                if(data.isCurrentPlayer(null, TurnState.SubmitSecretPaper))
                {
                    if(player.submitSecretPaper(evt.Params))
                    {
                        S_TipAccepted msg = new S_TipAccepted();
                        // The accepted tip is echoed back to this client with the same player list
                        // it sent.
                        msg.Players = evt.Params;
                        send(msg);
                    }
                    else sendFixWrongNumberOfPlayers();
                }
                break;
            case Protocol.ACTION_REPLAY:
                if(player.inGameOver())
                {
                    player.onReplay();
                    // The restart depends on this client's admin status, not on the acting
                    // player's.
                    if(isAdmin()) data.restartGame();
                    data.checkSlots();
                }
                break;
            default:
                throw new AppProtocolException("Unknown action ("+evt.Action+", "+evt.Param+", "+((evt.Params == null) ? "(null)" : Misc.join(",", evt.Params))+")");
        }
    }

    @Override
    protected void onGreetingReceived()
    {
        super.onGreetingReceived();
        if(Server.isUIDedi()) Server.addDediChat(getName() + " (" + getSlotId() + " | " + tryGetIPAddr() + ") has joined.");
    }
}
