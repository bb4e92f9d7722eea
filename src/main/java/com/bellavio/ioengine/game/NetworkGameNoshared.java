/*
 * Builds plain SharedData around a protocol that subclasses create from the game name, for games
 * with no extra shared assets.
 */
package com.bellavio.ioengine.game;

import com.bellavio.ioengine.game.client.GameClientApp;
import com.bellavio.ioengine.game.server.GameServerApp;

public abstract class NetworkGameNoshared<C extends GameClientApp<?, ?, ?>, S extends GameServerApp<?, ?, ?, ?>, P extends GameProtocol, TSettings extends NetGameSettings>
	extends NetworkGame<C, S, SharedData<P>, TSettings>
{
	@Override
	protected SharedData<P> createSharedData()
	{
		return new SharedData<>(createProtocol(getGameName()));
	}

	protected abstract P createProtocol(String name);
}
