/*
 * Holds the client-side view of one player slot in a game: its lifecycle state, the player's name,
 * number, ping and flags, and a link to a local player when the slot belongs to this client. A
 * slot moves from free to connecting through onConnecting, which first resets every field.
 * onConnected then marks it full, and onRemoved sets it back to free. Flag updates arrive as one
 * packed integer through readFlags. Changing the admin flag asks the owning game state to recheck
 * admin status, so setGame must have supplied that state before flags are read.
 */
package com.bellavio.ioengine.game.client;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.localizer.TextWithArguments;
import com.bellavio.ioengine.game.GameProtocol;

public abstract class ClientPlayerSlot<S extends GameState<?, ? extends ClientPlayerSlot<S>, ?, ?>>
{
	// Slot states: 0 = free, 1 = connecting, 2 = playing, 3 = closed

	protected S _gs; // Game state object
	protected boolean admin;
	protected boolean _ready; // Is player ready?
	protected boolean _ai; // Is this a CPU player?
	protected boolean _lagging; // Is this player lagging?
	protected int _nr;
	protected int slotState;
	protected int _ping; // Ping value
	protected String _name; // Player name
    protected LocalPlayer<?, ?> localPlayer;

	
	public void reset()
	{
        // The default name is built from the current number, so the number must be set before
        // reset runs; for number 3 the name becomes "Player 3".
        this._name = "Player " + this._nr;

		this.slotState = GameProtocol.SLOT_STATE_FREE;
		this.admin = false;
		this._ready = false;
		this._ai = false;
		this._lagging = false;
		this._ping = 0;

		// Clearing the link makes isLocal false until a local player is attached again.
		localPlayer = null;
	}


	public void onRemoved(TextWithArguments reason)
	{
		this.slotState = GameProtocol.SLOT_STATE_FREE;
	}

	public void onConnecting()
	{
		// Resetting first means a reused slot starts connecting with no leftover flags, ping or
		// local-player link.
		reset();
		slotState = GameProtocol.SLOT_STATE_CONNECTING;
	}

	public void onConnected()
	{
		slotState = GameProtocol.SLOT_STATE_FULL;
	}


	/** Extract the player bitflags (1 = admin, 2 = AI, 4 = ready, 8 = lagging) */
	public void readFlags(int flags)
	{
		// Each flag goes through its setter, so a subclass overriding a setter sees every update;
		// admin comes first and triggers the game state's admin check.
		setAdmin(Misc.getFlag(flags, GameProtocol.PLAYERFLAG_ADMIN));
		setAI(Misc.getFlag(flags, GameProtocol.PLAYERFLAG_AI));
		setReady(Misc.getFlag(flags, GameProtocol.PLAYERFLAG_READY));
		setLagging(Misc.getFlag(flags, GameProtocol.PLAYERFLAG_LAGGING));
	}

    protected void setAdmin(boolean admin) {
	    this.admin = admin;
	    // Needs _gs from setGame; the game state is told after the field changes, so its check
	    // sees the new value.
	    _gs.checkIsAdmin();
    }
    protected void setAI(boolean ai) { _ai = ai; }
    protected void setReady(boolean ready) { _ready = ready; }
    protected void setLagging(boolean lagging) { _lagging = lagging; }


	/** Get the name of player */
	public String getName() { return(_name); }
    public void setName(String name) { this._name = name; }

	/** Get the player number */
	public int getNr() { return(_nr); }
    public void setNr(int nr) { this._nr = nr; }

	public void setGame(S gs, int nr)
	{
		_gs = gs;
		_nr = nr;
	}

	public S getGameState() { return _gs; }


	/** Set the player ping value */
	public void setPing(int ping) { _ping = ping; }

	/** Get the player ping value */
	public int getPing() { return(_ping); }
	
	
	public boolean isAdmin() { return admin; }
	public boolean isAI() { return(_ai); }
	public boolean isReady() { return(_ready); }
	public boolean isLagging() { return(_lagging); }

	public boolean isFree() { return slotState == GameProtocol.SLOT_STATE_FREE; }
	public boolean isConnecting() { return slotState == GameProtocol.SLOT_STATE_CONNECTING; }
	public boolean isPlaying() { return slotState == GameProtocol.SLOT_STATE_FULL; }
	public boolean isClosed() { return slotState == GameProtocol.SLOT_STATE_CLOSED; }

	@SuppressWarnings("unchecked")
    public <L extends LocalPlayer<?, ?>> L getLocalPlayer() { return (L) localPlayer; }
	/**
	 * A closed slot counts as neither free nor occupied.
	 */
	public boolean isOccupied() { return isConnecting() || isPlaying();	}
	public boolean isLocal() { return localPlayer != null; }


	/** Notify game state that this player has changed */
	protected void fireChanged()
	{
		((GameState) _gs).firePlayerChanged(this);
	}


	/** Return a String description */
	@Override
	public String toString()
	{
		// Local slots show their local ID and other slots show a dash; for example, slot 2 held by
		// local player 0 with the default name prints ClassName(2, 0, 'Player 2').
		return Misc.getClassName(this) + "(" + this.getNr() + ", " + (this.isLocal() ? Integer.valueOf(this.getLocalPlayer()._localID) : "-") + ", '" + this.getName() + "')";
	}
}
