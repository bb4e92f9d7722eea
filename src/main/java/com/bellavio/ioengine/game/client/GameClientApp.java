/*
 * Drives the client side of a networked game session. It owns the table of local players sharing
 * this connection, writes greeting, join, command, chat and quit messages, and routes received
 * messages to the game state. Loading builds the table with one primary player. Each player added
 * later gets a local ID from 0 to 255 and, depending on the connection state, is either announced
 * with a join message or flagged to be carried in the greeting. The greeting carries a fresh
 * client salt that is later combined with the server salt when the server asks for a password.
 * Incoming messages run only while connected and may be held back by the game state as part of a
 * block.
 */
package com.bellavio.ioengine.game.client;

import com.bellavio.helpers.UnexpectedIOException;
import com.bellavio.helpers.WrapException;
import com.bellavio.helpers.io.MiscIO;
import com.bellavio.helpers.localizer.TextWithArguments;
import com.bellavio.helpers.network.ReceivingFunction;
import com.bellavio.ioengine.AppProtocolException;
import com.bellavio.ioengine.app.client.ClientApp;
import com.bellavio.ioengine.base.IMessage;
import com.bellavio.ioengine.base.NetworkActor;
import com.bellavio.ioengine.game.GameProtocol;
import com.bellavio.ioengine.game.NetworkGame;
import com.bellavio.ioengine.game.shared.dtos.C_ChatMessage;
import com.bellavio.ioengine.game.shared.dtos.C_PasswordResponse;
import com.bellavio.ioengine.game.shared.dtos.C_PingResponse;
import com.bellavio.ioengine.game.shared.dtos.C_Quit;
import com.bellavio.ioengine.game.shared.dtos.S_PasswordRequest;
import com.bellavio.ioengine.game.shared.dtos.S_PingRequest;
import com.bellavio.ioengine.game.ui.GameUI;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class GameClientApp<G extends NetworkGame<? extends GameClientApp<G, S, L>, ?, ?, ?>, S extends GameState<? extends GameClientApp<G, S, L>, ? extends ClientPlayerSlot<S>, ? extends GameUI<? extends GameClientApp<G, S, L>, S, G>, G>, L extends LocalPlayer<? extends GameClientApp<G, S, L>, ? extends ClientPlayerSlot<S>>> extends ClientApp<S>
{
	public final G Game;
	/**
	 * Local players are keyed by their local ID, the same ID that is written to the server in
	 * commands.
	 */
	protected final Map<Integer, L> localPlayers = new HashMap<>();
	/**
	 * Maps remove-reason codes from the server to short keys; it is filled once by the constructor
	 * through fillReasonMappings.
	 */
	protected final Map<Integer, String> removeReasonLocalizationMapping = new HashMap<>();

	protected L primaryLocalPlayer;
	/**
	 * Holds the last local ID handed out; initLocalPlayers sets it to -1 so the first player gets
	 * ID 0.
	 */
	protected int localPlayerCounter;
	/**
	 * Holds the random salt sent in the greeting and kept for hashing the password; it is cleared
	 * on disconnect, which turns late password entries into no-ops.
	 */
	private byte[] _clientPasswordSalt;
	/**
	 * Set when the server sends a password request; isVerifiedPeer reads it, and disconnecting
	 * resets it.
	 */
	private boolean _serverHasAskedForPassword;
	
	public GameClientApp(G game) {
		Game = game;

		// Runs from the constructor, so an override executes before any subclass field
		// initialisers have run.
		fillReasonMappings(removeReasonLocalizationMapping);
	}


	protected L createLocalPlayer() {
		// The raw LocalPlayer is cast to L unchecked, so a subclass with a narrower L must
		// override this, or using the result as L fails.
		return (L) new LocalPlayer();
	}
	protected void initLocalPlayer(L player, String name) {
		player.setName(name);
	}
	protected boolean shouldSetLocalPlayerNameOnConnect() {
		return true;
	}

	
	@Override
	protected void onConnected()
	{
		// Refreshes the primary player's name from settings, so a name changed since loading is
		// used for this connection.
		if (shouldSetLocalPlayerNameOnConnect()) {
			initLocalPlayer(getPrimaryLocalPlayer(), getPrimaryPlayerName());
		}

		super.onConnected();
	}

	@Override
    protected void fillServerDisconnectReasonMapping(Map<Integer, String> mapping) {
	    super.fillServerDisconnectReasonMapping(mapping);

	    mapping.put(GameProtocol.DISCONNECT_CUSTOM_KICK, "Custom");
	    mapping.put(GameProtocol.DISCONNECT_GAMEINPROGRESS, "GameInProgress");
	    mapping.put(GameProtocol.DISCONNECT_TOOMANYLOCALPLAYERS, "TooManyLocalPlayers");
    }

	public G getGame() { return Game; }
	@Override protected boolean wholeEngineStopped() { return Game.isStopped(); }
	public GameProtocol getProtocol() { return Game.getProtocol(); }


	@Override
	public void onLoaded() {
		initLocalPlayers();

		super.onLoaded();
	}

	/** Recreate the local player list, containing only the primary player */
	protected void initLocalPlayers() {
		// Starting at -1 makes the first step in addLocalPlayer land on ID 0.
		localPlayerCounter = -1;
		localPlayers.clear();

		primaryLocalPlayer = createLocalPlayer();
		initLocalPlayer(primaryLocalPlayer, getPrimaryPlayerName());
		// On the just-cleared table the first candidate, ID 0, is free.
		if (!addLocalPlayer(primaryLocalPlayer)) {
			throw new IllegalStateException("Could not add the primary player");
		}
	}

	@Override
	protected void onDisconnecting(TextWithArguments reason) {
		// Dropping the salt makes any pending password callback a no-op; see onPasswordEntered.
		_clientPasswordSalt = null;
		_serverHasAskedForPassword = false;

		for (L localPlayer : localPlayers.values()) {
			localPlayer.onDisconnect();
		}
		
		super.onDisconnecting(reason);
	}

	
	public L getPrimaryLocalPlayer()
	{
		return primaryLocalPlayer;
	}

	/** Get a local player */
	public L getLocalPlayer(int id) throws AppProtocolException {
		L player = localPlayers.get(id);
		// A player that is known but not connected is reported as null, just like an unknown ID.
		if (player != null && player.isConnected()) {
			return player;
		}
		else {
			return null;
		}
	}

	public Collection<L> getLocalPlayers() {
		// Returns the live map view, so it reflects later additions.
		return localPlayers.values();
	}

	/** Returns the player name as stored in the game settings */
	public String getPrimaryPlayerName() {
		return Game.Settings.PlayerName;
	}
	
	/** Get the local port of the game server */
	protected int getLocalServerPort() {
		return Game.getServer().getPort();
	}

	@Override
	protected void send_msgGreeting()
	{
		// Each greeting gets a new salt, and it is stored before sending because onPasswordEntered
		// reads it.
		_clientPasswordSalt = getProtocol().getRandomPasswordSalt();
		
		try {
			Net.write(GameProtocol.C_MSG_GREETING);
			MiscIO.writeCString(Net, getProtocol().getClientGreeting());
			Net.writeUTF(Game.getVersion());
			Net.write(_clientPasswordSalt);

			// Subclass data follows the fixed header: message code, client greeting string, game
			// version and salt.
			writeGreeting(Net);
			
			send();
		} catch (IOException ex) {
			throw new WrapException(ex);
		}
	}

	/** Write all other stuff the client transfers @ greeting to the stream */
	protected void writeGreeting(DataOutputStream dos) throws IOException {
		// The count is written as a single byte, followed by each player's info in map order.
		dos.write(localPlayers.size());
		for (LocalPlayer player : localPlayers.values()) {
			player.writeInfo(dos);
		}
	}

	protected void send_msgCommand(String cmd, LocalPlayer who)
	{
		try
		{
			Net.write(GameProtocol.C_MSG_COMMAND);
			// The local ID goes out as one byte, matching the 0 to 255 range that addLocalPlayer
			// assigns.
			Net.write(who.getLocalID());
			Net.writeUTF(cmd);
			send();
		} catch (IOException ex) {
			throw new WrapException(ex);
		}
	}

	/** Send a command to the server for the primary local player, if fully connected. */
	public void sendCommandIfFullyConnected(String cmd) {
		sendCommandIfFullyConnected(cmd, getPrimaryLocalPlayer());
	}

	/** Send a command to the server for the given local player, if fully connected. */
	public void sendCommandIfFullyConnected(String cmd, LocalPlayer player) {
		// Drops the command silently when not fully connected; sendCommand below does no such
		// check.
		if (getAppState().isFullyConnected()) {
			send_msgCommand(cmd, player);
		}
	}


	public void sendCommand(String cmd) {
		send_msgCommand(cmd, getPrimaryLocalPlayer());
	}

	protected void send_msgJoin(LocalPlayer player)
	{
		try
		{
			Net.write(GameProtocol.C_MSG_JOIN);
			player.writeInfo(Net);
			send();
		} catch (IOException ex) {
			throw new WrapException(ex);
		}
	}

	public boolean addLocalPlayer(L player)
	{
		// Start searching at previous local ID +1 and wrap around the number range up to 255
		int start = localPlayerCounter;
		// Takes the next unused ID after the last one given, wrapping from 255 to 0. For example,
		// with the counter at 3 and IDs 4 and 5 taken, it tries 4, then 5, then assigns 6. It
		// returns false if it comes back round to the starting ID.
		do {
			localPlayerCounter = (localPlayerCounter + 1) % 256;
			if (localPlayerCounter == start) {
				return false;
			}
		} while(localPlayers.containsKey(localPlayerCounter));

		((LocalPlayer) player).setClient(this);
		// The client link and the ID are set before the player is stored, and before a join
		// message writes its info.
		player.setLocalID(localPlayerCounter);
		localPlayers.put(localPlayerCounter, player);

		// In these two states a join is sent at once; in any other state the player is only
		// flagged so the greeting includes it.
		if (connectionState == NetworkActor.ConnectionState.WAIT_FOR_GREETING || connectionState == NetworkActor.ConnectionState.READY) {
			send_msgJoin(player);
		}
		else {
			player.setNeedsToBeIncludedInGreeting(true);
		}

		return true;
	}


	protected void send_msgQuit(int who)
	{
		C_Quit msg = new C_Quit();
		msg.Who = who;
		send(msg);
	}


	@Override
	protected void send_msgQuit()
	{
		// Without a chosen player, quit sends 0 as Who.
		send_msgQuit(0);
	}



	
	
	public void chat(String msg, int localPlayerID) {
		send_msgChat(msg, localPlayerID);
	}

	
	protected void send_msgChat(String text, int who)
	{
		C_ChatMessage msg = new C_ChatMessage();
		msg.Message = text;
		msg.Who = who;
		send(msg);
	}
	

	@Override
	protected void util_checkSignature(DataInputStream in, String signature) throws IOException {
		super.util_checkSignature(in, signature);
	}



	@Override
	protected void onPingRequest()
	{
		super.onPingRequest();
		// The response is sent only after the base class has handled the request.
		send(new C_PingResponse());
	}


	protected void onPasswordRequest(S_PasswordRequest msg) throws AppProtocolException {
		_serverHasAskedForPassword = true;
		// The flag is set before this check, so the request is recorded even when it is rejected.
		if (isFullyConnected()) {
			throw new AppProtocolException("Password requested while already connected?");
		}
		// The password is asked for asynchronously, and the callback captures the server salt from
		// this request.
		getAppState().onServerPasswordRequired(x -> onPasswordEntered(msg.ServerSalt, x));
	}

	protected void onPasswordEntered(byte[] serverSalt, String password) {
		// The salt is null after a disconnect, so a password entered after the connection ended is
		// not sent.
		if (_clientPasswordSalt == null) {
			return;
		}

		C_PasswordResponse msg = new C_PasswordResponse();
		GameProtocol protocol = getProtocol();
		// Both salts and the encoded password feed the hash, and only the hash is sent.
		msg.PasswordHash = protocol.getPasswordHash(_clientPasswordSalt, serverSalt, protocol.getPasswordBytes(password));
		send(msg);
	}


	@Override
	protected void registerUngreetedMessages() {
		S appState = getAppState();

		// Only the greeting, disconnect and password-request handlers are active before the
		// greeting exchange; the rest are registered in registerMessages.
		registerMessage(GameProtocol.S_MSG_GREETING, (ReceivingFunction<IMessage>) appState::msgx_greeting);
		registerMessage(GameProtocol.S_MSG_DISCONNECT, (ReceivingFunctionStream<IMessage>) appState::msgx_disconnect);

		registerMessage(() -> new S_PasswordRequest(getProtocol()), this::onPasswordRequest);
	}


	@Override
	protected void registerMessages() {
		registerMessage(S_PingRequest::new, x -> onPingRequest());

		S appState = getAppState();
		registerMessage(GameProtocol.S_MSG_NOJOIN, (ReceivingFunctionStream<IMessage>) appState::msgx_nojoin);
		registerMessage(GameProtocol.S_MSG_JOIN, (ReceivingFunctionStream<IMessage>) appState::msgx_join);
		registerMessage(GameProtocol.S_MSG_CONNECTING, (ReceivingFunctionStream<IMessage>) appState::msgx_setConnecting);
		registerMessage(GameProtocol.S_MSG_ADDPLAYER, (ReceivingFunctionStream<IMessage>) appState::msgx_addPlayer);
		registerMessage(GameProtocol.S_MSG_REMOVEPLAYER, (ReceivingFunctionStream<IMessage>) appState::msgx_removePlayer);
		registerMessage(GameProtocol.S_MSG_SWAPSLOT, (ReceivingFunctionStream<IMessage>) appState::msgx_swapSlot);
		registerMessage(GameProtocol.S_MSG_CHAT, (ReceivingFunctionStream<IMessage>) appState::msgx_chatMsg);
		registerMessage(GameProtocol.S_MSG_COMMAND, (ReceivingFunctionStream<IMessage>) appState::msgx_command);
		registerMessage(GameProtocol.S_MSG_SERVERUPDATE, (ReceivingFunctionStream<IMessage>) appState::msgx_serverupdate);
		registerMessage(GameProtocol.S_MSG_PLAYERUPDATE, (ReceivingFunctionStream<IMessage>) appState::msgx_playerupdate);

		registerMessage(GameProtocol.S_MSG_START_BLOCK, (ReceivingFunctionStream<IMessage>) appState::msg_startBlock);
		registerMessage(GameProtocol.S_MSG_END_BLOCK, (ReceivingFunctionStream<IMessage>) appState::msg_endBlock);
	}

	@Override
	protected void onProtocolError(UnexpectedIOException ex) {
		super.onProtocolError(ex);
		Game.addToErrorLog(ex);
	}

	@Override
	protected void run(IMessage msg) {
		try {
			if (isConnected()) {
				 // A message the game state takes into its block buffer is not run here.
				 if (!getAppState().tryAddBlockMessage(msg)) {
					 msg.run();
				 }
			}
		} catch (UnexpectedIOException ex) {
			// Protocol errors from a message are reported and logged instead of propagating to the
			// caller.
			onProtocolError(ex);
		}
	}


    @Override
    public boolean isVerifiedPeer() {
        // While the connection step is Waiting, the peer counts as unverified until the server has
        // asked for a password.
        if (getAppState().ConnectionStep.get() == "Waiting" && !_serverHasAskedForPassword) {
            return false;
        }
        return true;
    }

    protected void fillReasonMappings(Map<Integer, String> mapping) {
		mapping.put(GameProtocol.REASON_KICK, "Kick");
		mapping.put(GameProtocol.REASON_CUSTOM_KICK, "Custom");
		mapping.put(GameProtocol.REASON_BAN, "Ban");
		mapping.put(GameProtocol.REASON_PROTOCOL_ERROR, "Protocol");
		mapping.put(GameProtocol.REASON_TIMEOUT, "Timeout");
		mapping.put(GameProtocol.REASON_LEFT, "Left");
		mapping.put(GameProtocol.REASON_CONNECTION_LOST, "Lost");
		mapping.put(GameProtocol.REASON_OVERFLOW, "Overflow");
		mapping.put(GameProtocol.REASON_WRONG_VERSION, "Version");
		// Two codes share the Protocol key.
		mapping.put(GameProtocol.REASON_NOT_A_CLIENT, "Protocol");
	}

	public String tryGetRemoveReasonTextByID(int removeReasonID) {
		// Returns null for codes that have no mapping.
		return removeReasonLocalizationMapping.get(removeReasonID);
	}
}
