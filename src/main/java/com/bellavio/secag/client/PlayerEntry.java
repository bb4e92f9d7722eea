/*
 * Client view of one player slot. Each overridden engine callback runs the base behavior, then
 * posts chat and stats notices or plays sounds, and finally refreshes the UI. The class also holds
 * this player's agent guesses and the scoring data set after a round. reset clears the game-over
 * flag and calls restart, while restart alone leaves that flag as it is.
 */
package com.bellavio.secag.client;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.Pair;
import com.bellavio.helpers.localizer.TextWithArguments;
import com.bellavio.ioengine.game.client.ClientPlayerSlot;
import com.bellavio.secag.Protocol;
import com.bellavio.secag.client.ui.MediaLib;

import java.util.List;

public class PlayerEntry extends ClientPlayerSlot<SecAgGameState>
{
    protected boolean stillInGameOver;
    protected int thinkAgent;
    protected int lockedThinkAgent;
    protected Agent _realAgent;
    protected List<Pair<PlayerEntry, Agent>> _guesses;

    /**
     * Refreshes the UI only once the game state is fully connected, so callbacks during connection
     * setup change nothing on screen.
     */
    private void update()
    {
        if (_gs.isFullyConnected())
            _gs.getUI().update();
    }

    @Override
    public void onConnecting()
    {
        super.onConnecting();
        update();
    }

    @Override
    public void readFlags(int flags)
    {
        super.readFlags(flags);
        stillInGameOver = Misc.getFlag(flags, Protocol.PLAYERFLAG_IN_GAMEOVER);
        update();
    }

    @Override
    protected void setReady(boolean ready)
    {
        super.setReady(ready);
        update();
    }

    @Override
    protected void setAdmin(boolean admin)
    {
        // Read before the base call, so the notice is posted only on a change to admin, and only
        // for a playing slot.
        boolean wasAdmin = isAdmin();
        super.setAdmin(admin);
        if (_gs.isFullyConnected() && isAdmin() && !wasAdmin && isPlaying())
            _gs.addSystemMsg(SecAgGameState.MsgType.INFO, _gs.getUI().getLocalizer().translate("_Chat_NewAdmin", getName()));
        update();
    }

    @Override
    public void onConnected()
    {
        super.onConnected();
        if (_gs.isFullyConnected())
        {
            String msg = _gs.getUI().getLocalizer().translate("_Chat_PlayerJoined", getName());
            _gs.addSystemMsg(SecAgGameState.MsgType.INFO, msg);
            // The stats entry is added only while a game runs, and the join sound is skipped for
            // AI players.
            if (_gs.GameInProgress.get())
                _gs.ingameScreen.addStatsSlot(msg, true);

            if (!isAI())
                MediaLib.SoundJoin.play();
        }
        update();
    }

    @Override
    public void onRemoved(TextWithArguments reason)
    {
        // Read before super.onRemoved, so the slot's state before removal decides whether the
        // leave sound plays.
        boolean wasConnected = isPlaying();
        super.onRemoved(reason);
        // A null reason posts no message and plays no sound, but the UI still refreshes.
        if (reason != null)
        {
            String message = reason.translate(_gs.getGame().getLocalizer());
            _gs.addSystemMsg(SecAgGameState.MsgType.INFO, message);
            if (_gs.GameInProgress.get())
                _gs.ingameScreen.addStatsSlot(message, false);

            if (wasConnected && !isAI())
            {
                MediaLib.SoundLeave.play();
            }
        }
        update();
    }

    @Override
    public void reset()
    {
        super.reset();
        this.stillInGameOver = false;
        restart();
    }

    public void restart()
    {
        // -1 marks that no agent is guessed or locked yet; the scoring fields go back to null.
        lockedThinkAgent = -1;
        thinkAgent = -1;
        _realAgent = null;
        _guesses = null;
    }

    public void lockThinkAgent(int agent)
    {
        lockedThinkAgent = agent;
    }

    public int getThinkIsAgent()
    {
        return thinkAgent;
    }

    public int getLockedThinkIsAgent()
    {
        return lockedThinkAgent;
    }

    public void setThinkIsAgent(int n)
    {
        thinkAgent = n;
    }

    @Override
    public void setPing(int ping)
    {
        super.setPing(ping);
        update();
    }

    /**
     * Stores the given references as they are, so later changes to the list show through
     * getGuesses.
     */
    public void setScoringInfo(Agent realAgent, List<Pair<PlayerEntry, Agent>> guesses)
    {
        _realAgent = realAgent;
        _guesses = guesses;
    }

    public Agent getRealAgent()
    {
        return _realAgent;
    }
    public List<Pair<PlayerEntry, Agent>> getGuesses()
    {
        return _guesses;
    }

    public boolean isStillInGameOver()
    {
        return stillInGameOver;
    }

    public boolean isMe()
    {
        // Identity check against the local player's slot.
        if(_gs.getMe() == this) return true;
        return false;
    }

}
