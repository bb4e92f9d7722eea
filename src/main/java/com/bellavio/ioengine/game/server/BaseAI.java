/*
 * Base behaviour for a computer-controlled player. init(P) binds the AI to its player and then
 * calls init(), which takes a random AI name from the game data. onRemoved gives that name back to
 * the pool. The other hooks do nothing here and are meant to be overridden by subclasses.
 */
package com.bellavio.ioengine.game.server;

import com.bellavio.helpers.localizer.TextWithArguments;

public abstract class BaseAI<P extends Player<D, ?, ?, ? extends BaseAI<P, D>>, D extends GameData<P, ?, ?>> {
	protected P _player;
	
	protected void init(P player) {
		_player = player;
		
		init();
	}
	/**
	 * Do not call manually, is called by init(P)
	 */
	protected void init() {
		_player.setName(getData().getRandomAIName());
	}
	
	public D getData() { return _player.getData(); }
	
	protected void onConnected() {
		
	}
	
	protected void tick() {
		
	}
	
	protected void onRemoved(TextWithArguments reason) {
		getData().addAIName(_player.getName());
	}
	
	public P getPlayer() { return _player; }

	protected boolean isAdmin() { return false; }

	protected void onChatMessage(P sender, String msg) {
	}

	protected void onPlayerAdded(P playerAdded) {
	}

	protected void onPlayerRemoved(P playerRemoved) {
	}
	
	protected void onGameStarted() {
	}
}
