/*
 * Client side of the game. It supplies SecAgGameState as the app state, binds each server message
 * type to a handler on that state, and sends player actions as C_Action messages. All public
 * doAction overloads lead into the private one, which fills unused parts with 0 or null, so the
 * server always gets all three fields.
 */
package com.bellavio.secag.client;

import com.bellavio.ioengine.game.client.GameClientApp;
import com.bellavio.ioengine.game.client.LocalPlayer;
import com.bellavio.secag.Protocol;
import com.bellavio.secag.SecretAgents;
import com.bellavio.secag.dtos.C_Action;
import com.bellavio.secag.dtos.S_ChooseSafePos;
import com.bellavio.secag.dtos.S_GameOver;
import com.bellavio.secag.dtos.S_GameState;
import com.bellavio.secag.dtos.S_Moved;
import com.bellavio.secag.dtos.S_RollTheDice;
import com.bellavio.secag.dtos.S_SafePlaced;
import com.bellavio.secag.dtos.S_Status;
import com.bellavio.secag.dtos.S_TipAccepted;
import com.bellavio.secag.dtos.S_Turn;

import java.util.Map;

public class GameClient extends GameClientApp<SecretAgents, SecAgGameState, LocalPlayer<GameClient, PlayerEntry>>
{
    public GameClient(SecretAgents game)
    {
        super(game);
    }

    @Override
    protected void fillServerDisconnectReasonMapping(Map<Integer, String> mapping)
    {
        super.fillServerDisconnectReasonMapping(mapping);
        // Adds the key AfterSecPap for the protocol's secret-paper disconnect code, after the base
        // mappings are filled.
        mapping.put(Protocol.DISCONNECT_AFTER_SECRETPAPER, "AfterSecPap");
    }

    /**
     * Param is 0 when only Params is given, and Params is null when only a single Param or nothing
     * is given.
     */
    private void doAction(int action, int param, int[] params)
    {
        C_Action msg = new C_Action();
        msg.Action = action;
        msg.Param = param;
        msg.Params = params;
        send(msg);
    }

    public void doAction(int action)
    {
        doAction(action, 0);
    }
    public void doAction(int action, int param)
    {
        doAction(action, param, null);
    }
    public void doAction(int action, int[] params)
    {
        doAction(action, 0, params);
    }

    @Override
    protected SecAgGameState createAppState()
    {
        return new SecAgGameState();
    }

    @Override
    protected void registerMessages()
    {
        super.registerMessages();
        // Each handler is a method reference bound to the state instance fetched here, so messages
        // go to that object. The registrations pair each message factory with its handler, after
        // the base registrations.
        SecAgGameState appState = getAppState();
        registerMessage(S_GameState::new, appState::onGameState);
        registerMessage(S_Status::new, appState::onStatus);
        registerMessage(S_ChooseSafePos::new, appState::onChooseSafePos);
        registerMessage(S_RollTheDice::new, appState::onRollTheDice);
        registerMessage(S_SafePlaced::new, appState::onSafePlaced);
        registerMessage(S_Turn::new, appState::onTurn);
        registerMessage(S_Moved::new, appState::onMoved);
        registerMessage(S_TipAccepted::new, appState::onTipAccepted);
        registerMessage(S_GameOver::new, appState::onGameOver);
    }
}
