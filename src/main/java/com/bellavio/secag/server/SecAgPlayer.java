/*
 * Holds the server-side state for one seat: its linked agent, its submitted secret paper of agent
 * numbers, and a game-over flag that reaches the client through the player flags. Setup and
 * discard keep the shared SecAgData consistent when a player joins or leaves mid-game, handing out
 * agents and moving the turn on.
 */
package com.bellavio.secag.server;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.localizer.TextWithArguments;
import com.bellavio.ioengine.game.server.Player;
import com.bellavio.secag.Protocol;
import com.bellavio.secag.TurnState;

public class SecAgPlayer extends Player<SecAgData, GameServer, Client, AI> {

    protected boolean inGameOver;
    protected int[] thinkAgents;

    protected Agent agent;

    @Override
    protected void initPlayer() {
        inGameOver = false;
        thinkAgents = null;
    }

    /**
     * Links both directions, so the agent knows its player and discardPlayer can later clear that
     * back-reference.
     */
    public void setAgent(Agent a) {
        agent = a;
        agent.setPlayer(this);
    }

    @Override
    protected void setupPlayer() {
        SecAgData data = getData();
        data.unreadyAll();
        // Only a player joining a game already in progress gets an agent here, picked at random
        // from the free ones.
        if (data.isGameInProgress()) {
            setAgent(data.getRandomFreeAgent());
        }
    }

    @Override
    protected void postSetupPlayer() {
    }

    @Override
    protected void discardPlayer(TextWithArguments reason) {
        super.discardPlayer(reason);
        if (agent != null) {
            agent.setPlayer(null);
            agent = null;
        }

        SecAgData data = getData();
        if (!data.isGameInProgress()) {
            data.unreadyAll();
        }
        // During SubmitSecretPaper the think step is rescheduled whatever the turn. In other
        // states, action is taken only if the leaver held the turn: the turn passes on, or their
        // safe is placed randomly.
        if (data.isGameInProgress() && !data.isGameOver()) {
            if (data.getTurnState() == TurnState.SubmitSecretPaper) {
                data.setNextThink(2);
            } else if (getNr() == data.playerTurn) {
                switch (data.getTurnState()) {
                    case RollTheDice, Turn -> data.nextPlayer();
                    case ChooseSafePos -> data.placeSafeRandomly();
                }
            }
        }
    }

    @Override
    protected int buildFlags() {
        int flags = super.buildFlags();
        // flag bit 64: player is in the game-over state
        flags = Misc.setFlag(flags, Protocol.PLAYERFLAG_IN_GAMEOVER, inGameOver());
        return flags;
    }

    public void setThinkAgents(int[] thinkAgents) {
        this.thinkAgents = thinkAgents;
    }

    public int[] getThinkAgents() {
        return thinkAgents;
    }

    public Agent getAgent() {
        return agent;
    }

    public void onGameOver() {
        // AI seats pass the event to their AI. Only human seats set the flag and send it.
        if (isAI()) {
            _ai.onGameOver();
        } else {
            inGameOver = true;
            sendFlags();
        }
    }

    public boolean inGameOver() {
        return inGameOver;
    }

    public void onReplay() {
        inGameOver = false;
        sendFlags();
    }

    @Override
    protected AI createAI() {
        return new AI();
    }

    public boolean submitSecretPaper(int[] newThinkAgents) {
        SecAgData data = getData();

        // Rejects a second submission, a paper whose length differs from the maximum player count,
        // or one SecAgData refuses. Validation runs only for a first, correctly sized paper.
        if (getThinkAgents() != null || newThinkAgents.length != data.getMaxPlayers() || !data.validateSecretPaper(this, newThinkAgents)) {
            return false;
        }
        setThinkAgents(newThinkAgents);
        data.setNextThink(2);
        return true;
    }
}
