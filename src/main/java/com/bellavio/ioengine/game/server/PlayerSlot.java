package com.bellavio.ioengine.game.server;

import com.bellavio.ioengine.game.GameProtocol;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A wrapper class for the player handling<br>
 * The methods {@link GameData#onPlayerAdded(PlayerSlot)} and
 * {@link GameData#onPlayerConnecting(PlayerSlot)} will be called to let the
 * data react to changes of the slot.
 */
public class PlayerSlot {
	
	protected GameData _data;
	
	protected int _nr;
	protected Player _player;
	/**
	 * 0 = open, 1 = connecting, 2 = playing, 3 = closed
	 */
	protected int _state;

	public void init(int nr, GameData data) {
		_nr = nr;
		_data = data;
	}
	   
	/**
	 * Returns the player stored in this slot. Return <code>null</code> if the
	 * slot is free.
	 * 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <T extends Player> T getPlayer() {
		return (T)_player;
	}
	
	public void setPlayer(Player player) {
		_player = player;
	}

	public void onConnected() {
	    _state = GameProtocol.SLOT_STATE_FULL;
		_data.onPlayerAdded(this);
		_data.checkSlots();
	}
	
	public void onConnecting() {
	    _state = GameProtocol.SLOT_STATE_CONNECTING;
		_data.onPlayerConnecting(this);
		_data.checkSlots();
	}
	
	/**
	 * The reason is ignored; the slot is simply emptied and reopened.
	 */
	public void onRemoved(Object reason) {
		setPlayer(null);
		_state = GameProtocol.SLOT_STATE_FREE;
	}
	
	public int getNr() {
		return _nr;
	}
	
	public void setNr(int nr) {
	    this._nr = nr;
	}
	
	public int getState() {
		return _state;
	}

	public boolean isPlaying() {
		if (_state == GameProtocol.SLOT_STATE_FULL) {
			return true;
		}
		return false;
	}

	public boolean isOpen() {
		if (_state == GameProtocol.SLOT_STATE_FREE) {
			return true;
		}
		return false;
	}
	
	public boolean isClosed() {
		if (_state == GameProtocol.SLOT_STATE_CLOSED) {
			return true;
		}
		return false;
	}

	public boolean isConnecting() {
		if (_state == GameProtocol.SLOT_STATE_CONNECTING) {
			return true;
		}
		return false;
	}
	
	public boolean isOccupied() {
		if (_player != null) {
			return true;
		}
		return false;
	}

	public void writeStartInfo(DataOutputStream dos) throws IOException {
		// One state byte; the player's start info follows only for state 2, so readers must branch
		// on it the same way.
		dos.write(_state);
		if (_state == GameProtocol.SLOT_STATE_FULL) {
			_player.writeStartInfo(dos);
		}
	}

}
