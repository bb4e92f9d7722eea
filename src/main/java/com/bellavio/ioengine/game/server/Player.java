package com.bellavio.ioengine.game.server;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.game.Handleable;
import com.bellavio.helpers.localizer.TextWithArguments;
import com.bellavio.ioengine.AppProtocolException;
import com.bellavio.ioengine.game.GameProtocol;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * GamePlayer represents the actual player in game.<br> It needs to be
 * subclassed and the abstract methods implemented.<br>
 * 
 * A Player may or may not be connected to a client
 * (<code>{@link #getClient()} == null</code>).<br>
 * A player without a client is controlled by an AI.<br>
 * A player without a client is "connected" directly during
 * {@link #init(GameData, GameServerApp, PlayerSlot, GameClient, int)}; all
 * others get "connected" once their client is fully connected.
 */
public abstract class Player<D extends GameData<? extends Player<D, S, C, A>, S, C>, S extends GameServerApp<?, D, ? extends Player<D, S, C, A>, C>, C extends GameClient<S, D, ? extends Player<D, S, C, A>>, A extends BaseAI<? extends Player<D, S, C, A>, D>>
		implements Handleable {
	/**
	 * The local playerID used by the client.
	 */
	protected int _localId;

	protected PlayerSlot _slot;

	/**
	 * The players name.
	 */
	protected String name;

	/**
	 * The GameData, accessed through {@link #getData()}
	 */
	private D _data;

	/**
	 * Backreference to the GameServerApp
	 */
	protected S _server;

	/**
	 * Backreference to the client or null if the player doesn't have a client
	 */
	protected C _client;

	/**
	 * The AI controlling this player. It is created for players without a
	 * client; for players with a client it is <code>null</code>.
	 */
	protected A _ai;

	/**
	 * Indicates whether the player is ready to start the game
	 */
	private boolean ready;

	private boolean wasConnected;

	private boolean exists = true;

	/**
	 * Order matters: the client is attached and the slot filled before init() runs, so createAI()
	 * and the ready default can already see whether a client exists.
	 */
	public void init(D data, S server, PlayerSlot slot, C client, int localId) {
		_data = data;
		_server = server;
		_slot = slot;
		_localId = localId;
		if (client != null) {
			setClient(client);
		}
		slot.setPlayer(this);
		wasConnected = false;
		this.name = "";

		init();

		// after init we know whether the client is already connected
		if (getClient() == null) {
			// players without a client are connected directly
			onConnected();
		} else {
			slot.onConnecting();
		}
	}

	protected void init() {
		// to be overwritten
		if (_client == null) {
			// Only client-less players get an AI; isAI() then stays true for the player's lifetime
			// because _ai is never cleared here.
			_ai = createAI();
		}
		// Ready starts true in singleplayer, for AI players and for admins; setReady ignores
		// singleplayer and AI players, so for them it never changes.
		ready = _data.isSingleplayer() || isAI() || isAdmin();
		initPlayer();
		if (_ai != null) {
			// The AI is initialised after initPlayer() so subclass state set up there is available
			// to it.
			((BaseAI) _ai).init(this);
		}
	}

	public void receiveChat(String message) {
		// The length is cut before trimming and sanitizing, so the final message can be shorter
		// than the limit; an empty result is dropped.
		message = Misc.limitLength(message, _server.getProtocol().getMaxChatLength()).trim();
		message = Misc.sanitizeLine(message, false, 3, true);
		if (message.length() > 0) {
			((GameServerApp) _server).onChatReceived(this, message);
		}
	}

	public void sendChat(String message) {
		sendChat(null, message);
	}

	public void sendChat(Player sender, String message) {
		if (_client != null) {
			// 255 marks a message without a sending player
			_client.send(_server.msgChat(sender == null ? GameProtocol.SLOT_SYSTEM : sender.getNr(), message));
		}
		if (_ai != null) {
			((BaseAI) _ai).onChatMessage(sender, message);
		}
	}

	protected void onCommand(String cmd) throws AppProtocolException {
		// to be overwritten
	}

	protected void initPlayer() {
		// to be overwritten
	}

	protected abstract void setupPlayer();

	protected abstract void postSetupPlayer();

	protected void discardPlayer(TextWithArguments reason) {
		if (_ai != null) {
			_ai.onRemoved(reason);
		}
		// to be overwritten
	}

	protected void tick() {
		// to be overwritten
		if (_ai != null) {
			_ai.tick();
		}
	}

	protected abstract A createAI();

	/**
	 * Returns whether this player is controlled by an AI.
	 */
	public boolean isAI() {
		if (_ai != null) {
			return true;
		}
		return false;
	}

	public A getAI() {
		return _ai;
	}

	public C getClient() {
		return _client;
	}

	public S getServer() {
		return _server;
	}

	/**
	 * Assigns the specified client to this player and adds this player to the
	 * client.
	 */
	protected void setClient(C client) {
		// A player may be bound to one client at most; a second call throws instead of replacing
		// it.
		if (_client != null) {
			throw new IllegalStateException("cannot setClient when client is already set");
		}
		_client = client;
		((GameClient) client).addPlayer(this);
	}

	public int getLocalID() {
		return _localId;
	}

	public void setName(String name) {
		if (!this.name.equals(name)) {
			this.name = name;
			if (isConnected()) {
				// Update id 1 carries the name; nothing is broadcast before the player is
				// connected, since the start info sends it later.
				update(GameProtocol.PLAYERUPDATE_NAME);
			}
		}
	}

	/**
	 * Checks whether the player is connected.<br>
	 * A player without a client is always connected; otherwise its client has
	 * to be fully connected.
	 * 
	 * @return
	 */
	public boolean isConnected() {
		return _client == null ? true : _client.isFullyConnected();
	}

	/**
	 * Returns the current name of the player or an empty string if not yet
	 * set
	 * 
	 * @return
	 */
	public String getName() {
		return name;
	}

	public void setAdmin(boolean admin) {
		if (_client != null) {
			_client.setAdmin(admin);
		}
	}

	public D getData() {
		return _data;
	}

	protected int buildFlags() {
		// Bit layout: 1 admin, 2 AI, 4 ready, 8 lagging; for example, an admin who is ready gives
		// 1 | 4 = 5.
		int flags = Misc.setFlag(0, GameProtocol.PLAYERFLAG_ADMIN, isAdmin());
		flags = Misc.setFlag(flags, GameProtocol.PLAYERFLAG_AI, isAI());
		flags = Misc.setFlag(flags, GameProtocol.PLAYERFLAG_READY, isReady());
		flags = Misc.setFlag(flags, GameProtocol.PLAYERFLAG_LAGGING, isLagging());
		return flags;
	}

	public boolean isAdmin() {
		if (_client != null && _client.isAdmin() || _ai != null && _ai.isAdmin()) {
			return true;
		}
		return false;
	}

	public PlayerSlot getSlot() {
		return _slot;
	}

	public int getNr() {
		return _slot.getNr();
	}

	/**
	 * Whether the player is ready to start the game
	 * 
	 * @return
	 */
	public boolean isReady() {
		return ready;
	}

	public String getVersion() {
		return _client == null ? getAIVersion() : _client.getVersion();
	}

	/**
	 * Toggles the playerReady state (= which means updating it server-wide)
	 */
	public void toggleReady() {
		setReady(!ready);
	}

	/**
	 * Sets the ready-state
	 * 
	 */
	public void setReady(boolean ready) {
		// in singleplayer and for AI players the ready state is not changed
		if (_data.isSingleplayer() || isAI()) {
			return;
		}
		if (this.ready != ready) {
			// toggle state
			this.ready = ready;

			// Flags are only broadcast while the slot is in the playing state; a connecting
			// player's state goes out with its start info.
			if (getSlot().isPlaying()) {
				// only update the state if still connected
				sendFlags();
			}
		}
	}

	public void kick(boolean banned) {
		if (_client != null) {
			_client.kick(banned);
		} else {
			remove(banned ? "Banned" : "Kicked");
		}
	}

	/**
	 * Kick the player with a custom text
	 * 
	 * @param customText
	 */
	public void kick(String customText) {
		TextWithArguments reason = new TextWithArguments("Custom", customText);
		if (_client != null) {
			_client.disconnect(reason);
		} else {
			remove(reason);
		}
	}

	/**
	 * Removes the player with the given reason.
	 */
	protected void remove(String reason) {
		remove(new TextWithArguments(reason));
	}

	protected void remove(TextWithArguments reason) {
		exists = false;
		_slot.onRemoved(reason);
		if (_server.isStopping()) {
			// During server shutdown no AI notifications, broadcasts or slot checks are done.
			return;
		}
		// Only players that reached onConnected() are discarded and announced to the other AIs.
		if (wasConnected()) {
			discardPlayer(reason);
			int maxPlayers = _data.getMaxPlayers();
			for (int i = 0; i < maxPlayers; i++) {
				Player<D, S, C, A> other = _data.tryGetPlayer(i);
				if (other != null && other != this) {
					BaseAI ai = other.getAI();
					if (ai != null) {
						ai.onPlayerRemoved(this);
					}
				}
			}
		}
		// send the event to all clients
		if (!_server.isEmpty()) {
			if (!wasConnected() && !_server.Game.isDevmode() && _server.isDedicated()) {
				// On a dedicated non-devmode server, the reason for a player that never got
				// connected is replaced by an empty text.
				reason = new TextWithArguments("");
			}
			_server.sendToAll(((GameServerApp) _server).msgRemovePlayer(this, reason));
		}
		_data.checkSlots();

	}

	protected void onNewPing() {
		update(GameProtocol.PLAYERUPDATE_PING);
	}

	/**
	 * Returns the ping of the player or <code>0</code> if no client
	 * 
	 * @return
	 */
	public char getPing() {
		// Returns the char '\0' (value 0) when there is no client.
		return _client != null ? _client.getPing() : '\0';
	}

	/**
	 * Returns the version of the server
	 * 
	 * @return
	 */
	protected String getAIVersion() {
		return _server.getServerVersion();
	}

	public void writeStartInfo(DataOutputStream dos) throws IOException {
		GameServerApp server = getServer();
		// Writes update ids 0 (flags), 1 (name) and 2 (ping) in that order.
		server.writePlayerUpdate(dos, this, GameProtocol.PLAYERUPDATE_FLAGS, true);
		server.writePlayerUpdate(dos, this, GameProtocol.PLAYERUPDATE_NAME, true);
		server.writePlayerUpdate(dos, this, GameProtocol.PLAYERUPDATE_PING, true);
	}

	public void onConnected() {
		// Set first so that code reached from setupPlayer() and the slot callbacks already sees
		// the player as connected.
		wasConnected = true;
		setupPlayer();
		_slot.onConnected();
		if (_ai != null) {
			_ai.onConnected();
			if (_data.isGameInProgress()) {
				// AIs that join a running game get the start event immediately, since they missed
				// the original one.
				_ai.onGameStarted();
			}
		}
	}

	public void onPostConnected() {
		postSetupPlayer();
	}

	public boolean wasConnected() {
		return wasConnected;
	}

	/**
	 * Whether the client of this player needs more time, i.e. is lagging.<br>
	 * Always false for players without a client.
	 * 
	 * @return
	 */
	public boolean isLagging() {
		if (_client != null && _client.needsTime()) {
			return true;
		}
		return false;
	}

	/**
	 * Sends a player-update of the data specified in <code>params</code> to
	 * all clients.
	 * 
	 * @param params
	 *            the ids of the data to update
	 */
	public void update(int... params) {
		if (!_server.isEmpty()) {
			_server.sendToAll(((GameServerApp) _server).msgPlayerupdate(this, false, params));
		}
	}

	/**
	 * Sends an update to the all clients. Use this method if the state of the
	 * player has changed.
	 */
	public void sendFlags() {
		update(GameProtocol.PLAYERUPDATE_FLAGS);
	}

	@Override
	public boolean exists() {
		return exists;
	}

	@Override
	public int getSaveID() {
		return getNr();
	}

	@Override
	public void delete() {
		// Players cannot be deleted through Handleable; they leave via remove().
		throw new UnsupportedOperationException("Cannot do this");
	}

	@Override
	public String toString() {
		return Misc.getClassName(this) + " (\"" + getName() + "\" - s:" + getNr() + "|"
				+ (isAI() ? "AI" : "l:" + getLocalID()) + ")";
	}

}
