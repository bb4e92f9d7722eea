/*
 * Tracks one player on the client side of a connection: its local ID, its name and whether the
 * server has accepted it. setClient must be called first, because quitting, writing info and
 * handling a refusal all go through the client. onConnected links the player and its slot to each
 * other, and reset or onDisconnect undo that link and flag the player for the next greeting.
 */
package com.bellavio.ioengine.game.client;

import com.bellavio.helpers.io.MiscIO;

import java.io.DataOutputStream;
import java.io.IOException;

public class LocalPlayer<C extends GameClientApp<?, ? extends GameState, ?>, P extends ClientPlayerSlot<? extends GameState>> {
	private C _client;
	protected P _slot;

	protected int _localID;
	protected String _name;
	protected boolean _playing;
	protected boolean _needsToBeIncludedInGreeting;
	
	
	public void sendQuit() {
		_client.send_msgQuit(_localID);
	}

	public void onConnected(P slot) {
		_slot = slot;
		_slot.localPlayer = this;

		_playing = true;
		
		_client.getAppState().onLocalPlayerConnected(this);
	}
		
	public void onDisconnect() {
		reset();
	}

	public void reset() {
		_playing = false;
		_slot = null;
		
		setNeedsToBeIncludedInGreeting(true);
	}
	
	public void setClient(C client) {
		_client = client;
		initialize();
	}
	public C getClient() { return _client; }
	
	/**
	 * Set up and allocate everything
	 */
	protected void initialize() {
		
	}
	
	public int getLocalID() { return _localID; }
	public void setLocalID(int localID) { _localID = localID; }

	public String getName() { return _name; }
	public void setName(String name) { _name = name; }
	

	public void setNeedsToBeIncludedInGreeting(boolean needs) {
		_needsToBeIncludedInGreeting = needs;
	}
	
	/**
	 * @return Null if not connected
	 */
	public P getSlot() {
		return _slot;
	}

	public boolean needsToBeIncludedInGreeting() {
		return _needsToBeIncludedInGreeting;
	}

	public void writeInfo(DataOutputStream dos) throws IOException {
		// DataOutputStream.write keeps only the low eight bits, so a local ID above 255 wraps.
		dos.write(_localID);
		// The name is trimmed before it is written and is bounded by the protocol's maximum player
		// name length.
		MiscIO.writeChars(dos, _name.trim(), _client.getProtocol().getMaxPlayerNameLength());
	}
	
	public void onRefuse() {
		_client.localPlayers.remove(Integer.valueOf(_localID));
		_client.getAppState().onLocalPlayerRefused(this);
	}

	public boolean isConnected() { return _playing; }

}
