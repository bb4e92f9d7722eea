/*
 * Server-side state of one network connection, which can carry several local players keyed by
 * local ID, with ID 0 as the primary player. Before the greeting completes, only the greeting and
 * the password response are accepted. The greeting is parsed and checked for version and free
 * slots, then held until a salted hash matches if the server has a password. After that,
 * processGreeting creates or configures the players and onGreetingDone announces them. Once
 * greeted, the client handles ping, join, quit, chat and command messages. Chat is throttled by a
 * flood quota that decays each tick, and disconnecting removes every player.
 */
package com.bellavio.ioengine.game.server;

import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.UnexpectedIOException;
import com.bellavio.helpers.io.MiscIO;
import com.bellavio.helpers.localizer.TextWithArguments;
import com.bellavio.helpers.network.ReceiverHelper;
import com.bellavio.helpers.network.ReceivingFunction;
import com.bellavio.ioengine.AppProtocolException;
import com.bellavio.ioengine.app.server.Client;
import com.bellavio.ioengine.base.IMessage;
import com.bellavio.ioengine.game.GameProtocol;
import com.bellavio.ioengine.game.NetworkGame;
import com.bellavio.ioengine.game.shared.dtos.C_ChatMessage;
import com.bellavio.ioengine.game.shared.dtos.C_PasswordResponse;
import com.bellavio.ioengine.game.shared.dtos.C_PingResponse;
import com.bellavio.ioengine.game.shared.dtos.C_Quit;
import com.bellavio.ioengine.game.shared.dtos.S_PasswordRequest;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class GameClient<S extends GameServerApp<?, D, P, ? extends GameClient<S, D, P>>, D extends GameData<P, S, ? extends GameClient<S, D, P>>, P extends Player<D, S, ? extends GameClient<S, D, P>, ? extends BaseAI<P, D>>> extends Client<S, D> {
	/**
	 * Each accepted chat adds 5 to the flood quota and each dropped chat adds 3, capped at 30,
	 * while 5 per second drains away. At 10 or more, chat from non-admins is dropped. For example,
	 * two quick chats reach 10, and a third is dropped and raises the quota to 13, so chat resumes
	 * only after about 0.6 s of decay.
	 */
	private static final float FLOOD_QUOTA_THRESHOLD = 10;
	private static final float FLOOD_QUOTA_ADD_SPAM = 3;
	private static final float FLOOD_QUOTA_ADD_CHAT = 5;
	private static final float FLOOD_QUOTA_MAX = 30;
	private static final float FLOOD_QUOTA_REMOVE_SECOND = 5;
	
	/**
	 * Players of this connection, keyed by local ID; key 0 is looked up as the primary player.
	 */
	private final Map<Integer, P> players = new HashMap<>();
	
	private boolean admin;
	private boolean _isVerified;
	private String version;
	
	private float floodQuota;
	
	public GameClient(S server) {
		super(server);
	}
	
	@SuppressWarnings("unchecked")
	public <P extends GameProtocol> P getProtocol() {
		return (P) Server.getProtocol();
	}
	
	@SuppressWarnings("unchecked")
	public <G extends NetworkGame<?, S, ?, ?>> G getGame() {
		return (G)Server.Game;
	}
	
	@Override
	protected void init() {
		version = "?";
		
		if (isLocal()) setAdmin(true);
	}
	
	@Override
	protected void onNewPing() {
		for (P player : players.values()) {
			player.onNewPing();
		}
	}
	
	@Override
	protected void clientTick(long swNow) {
		// The decay is applied per tick: 5 per second divided by the tick rate, and never below
		// zero.
		if (floodQuota > 0) floodQuota = (float) Math.max(0, floodQuota - FLOOD_QUOTA_REMOVE_SECOND / Server.getTicksPerSecond());
		
		super.clientTick(swNow);
	}
	
	public void addPlayer(P player) {
		// A player may be held only once and each ID used only once; either duplicate throws
		// instead of overwriting the existing entry.
		if (players.containsValue(player)) {
			throw new RuntimeException("Client already contains player!? (" + player.getNr() + ")");
		}
		if (players.containsKey(player.getLocalID())) {
			throw new RuntimeException("Client already contains player for id " + player.getLocalID());
		}
		
		players.put(player.getLocalID(), player);
	}
	

	/**
	 * Writes a count byte, then two bytes per player (local ID and slot number); write keeps only
	 * the low eight bits, so values above 255 wrap.
	 */
	protected void writeStartInfo(DataOutputStream out) throws IOException {
		// send number of players
		out.write(players.size());
		
		for (P player : players.values()) {
			writeStartPlayerInfo(out, player);
		}
	}
	
	protected void writeStartPlayerInfo(DataOutputStream out, P player) throws IOException {
		out.write(player.getLocalID());
		out.write(player.getNr());
	}
	
	protected void quit(int localId) {
		// Local ID 0 stands for the whole connection, so quitting the primary player disconnects
		// the client; a quit for an unknown ID is ignored.
		if (localId == 0) {
			disconnect("Quit");
		} else {
			P player = players.get(localId);
			if (player != null) {
				player.remove("Quit");
				onLocalPlayerRemove(player);
			}
		}
	}
	
	protected void onLocalPlayerRemove(P player) {
		players.remove(player.getLocalID());
	}
	
	public void sendCommand(String command) {
		// Commands may only go to a client whose greeting is complete; earlier calls throw.
		if (!isFullyConnected()) {
			throw new IllegalStateException("Tried sending a command to a client that is not fully connected yet");
		}
		send(Server.msgCommand(command));
	}
	
	
	
	@Override
	protected byte[] tryGetDisconnectedMessage(TextWithArguments reason) {
		return Server.tryMsgDisconnect(reason);
	}

	@Override
	protected byte[] msgPingRequest() {
		return GameServerApp.MSG_PINGREQUEST;
	}
	
	public boolean isAdmin() {
		return admin;
	}
	
	public void setAdmin(boolean admin) {
		// Only an actual change has an effect; each player whose slot is playing then has
		// sendFlags called again.
		if (this.admin == admin) return;
		
		this.admin = admin;
		
		for (P player : players.values()) {
			if (player.getSlot().isPlaying()) player.sendFlags();
		}
	}
	
	public void kick(String reason) {
		disconnect(new TextWithArguments("Custom", reason));
	}
	
	public String getVersion() {
		return version;
	}
	
	@Override
	public String getName() {
		// Falls back to the base connection name until a primary player exists.
		P player = getPrimaryPlayer();
		if (player == null) return super.getName();
		return player.getName();
	}
	
	public P getPrimaryPlayer() {
		return players.get(0);
	}
	
	public P getPlayer(int localID) {
		return players.get(localID);
	}
	
	public Iterable<P> enumeratePlayers() {
		return players.values();
	}
	
	@Override
	protected void handleDisconnecting(TextWithArguments reason) {
		// The map is copied and cleared before each player is removed, so changes to it while
		// players are removed cannot disturb the loop.
		List<P> playersSave = new ArrayList<>(players.values());
		players.clear();
		for (P player : playersSave) {
			player.remove(reason);
		}
		super.handleDisconnecting(reason);
	}

	protected void onGreetingDone() {
		// Order matters here. Players are marked connected before the greeting reply is built. A
		// local client then lets the network start, and onPostConnected runs last.
		for (P player : players.values()) {
			player.onConnected();
		}

		send(((GameServerApp) Server).msgGreeting(this));
		onGreetingReceived();
		if (isLocal()) Server.networkMayNowStart();
		
		Log.Server.info(getNetworkName() + " has connected!");
		
		for (P player : players.values()) {
			player.onPostConnected();
		}
	}

	@Override
	protected void registerUngreetedMessages() {
		// These two messages are the only ones accepted before greeting; the password response
		// buffer is sized to the protocol's hash length before it is read.
		registerMessage(GameProtocol.C_MSG_GREETING, (ReceivingFunction<IMessage>) this::readClientGreeting);
		registerMessage(() -> {
			C_PasswordResponse msg = new C_PasswordResponse();
			msg.PasswordHash = new byte[getProtocol().getPasswordHashLength()];
			return msg;
		}, this::onPasswordResponse);
	}

	@Override
	protected void registerMessages() {
		registerMessage(C_PingResponse::new, x -> onPingAnswer());
		registerMessage(GameProtocol.C_MSG_JOIN, (ReceivingFunction<IMessage>) this::readJoin);
		registerMessage(C_Quit::new, this::onQuit);
		registerMessage(C_ChatMessage::new, this::onChat);
		registerMessage(GameProtocol.C_MSG_COMMAND, (ReceivingFunction<IMessage>) this::readCommand);
	}

	private boolean checkEnoughFreeSlots(int numRequested) {
		// +1 b/c normal greeting already contains a player, but others don't
		int free = getData().countFreeSlots() + 1;
		// The request must fit both the server's per-client cap and the free slots; otherwise the
		// client is disconnected with the requested and free counts.
		if (numRequested <= ((GameServerApp) Server).getMaxPlayersForClient(this) && numRequested <= free) {
			return true;
		}
		disconnect(new TextWithArguments("TooManyLocalPlayers", numRequested, free));
		return false;
	}
	
	private IMessage readClientGreeting(ReceiverHelper receiver) throws IOException {
		// Reads in wire order: signature, version string, client salt, then the player list.
		// Checks that need server state are handed to postBlocking or post rather than run while
		// reading.
		util_checkSignature(receiver.Stream, getProtocol().getClientGreeting());
		
		String sVersion = receiver.Stream.readUTF();
		receiver.postBlocking(() -> {
			_isVerified = true;
			version = sVersion;
			if (Server.Game.isCompatible(version) == false) {
				// A sanitized version longer than 20 chars is cut and tagged with the raw length;
				// for example, a 50-char version is reported as the limited text followed by
				// "...(50)".
				int maxLength = 20;
				String sanitizedVersion = Misc.sanitizeVersion(version);
				if (sanitizedVersion.length() > maxLength) {
					sanitizedVersion = 
							Misc.limitLength(sanitizedVersion, maxLength)
							+ "...(" + version.length() +")"
							;
				}
				Log.Server.warning("Client " + getSlotId() + " has an incompatible version (" + sanitizedVersion +")");
				disconnect(new TextWithArguments("Version", sanitizedVersion));
			}
		});
		
		byte[] clientSalt = MiscIO.readFully(receiver.Stream, getProtocol().getRandomPasswordSaltLength());
		receiver.post(() -> _clientSalt = clientSalt);
		
		GreetingInfo dto = readGreeting(receiver, null);
		
		// This one will be actually called AFTER the advanced messages were done via 'post'
		return () -> onGreetingReceived(dto);
	}

	protected static class LocalPlayerInfo {
		public int Id;
		public String Name;
	}
	
	protected static class GreetingInfo {
		LocalPlayerInfo[] LocalPlayers;
	}
	
	protected LocalPlayerInfo readLocalPlayer(DataInputStream in, LocalPlayerInfo info) throws IOException {
		if (info == null) info = new LocalPlayerInfo();
		// The ID is one unsigned byte from 0 to 255, followed by a name bounded by the protocol's
		// maximum name length.
		info.Id = in.readUnsignedByte();
		info.Name = MiscIO.readChars(in, getProtocol().getMaxPlayerNameLength());

		return info;
	}
	
	protected void setupPlayer(P player, LocalPlayerInfo info) {
		player.setName(getData().makeNameValid(info.Name, player));
	}
	
	protected GreetingInfo readGreeting(ReceiverHelper receiver, GreetingInfo info) throws IOException {
		if (info == null) info = new GreetingInfo();
		int numPlayers = receiver.Stream.readUnsignedByte();
		
		// The free-slot check is posted before the entries are read, and the entries are still
		// read to the end of the list either way.
		receiver.postBlocking(() -> checkEnoughFreeSlots(numPlayers));

		info.LocalPlayers = new LocalPlayerInfo[numPlayers];
		for (int i = 0; i < numPlayers; i++) {
			info.LocalPlayers[i] = readLocalPlayer(receiver.Stream, null);
		}
		return info;
	}
	
	protected void onGreetingReceived(GreetingInfo info) throws AppProtocolException {
		// The greeting is stored so that a password round trip can finish it later; without a
		// server password it is processed at once.
		_greetingInfo = info;
		if (Server.getPasswordBytes() != null) {
			sendPasswordRequest();
		} else {
			processGreeting();
		}
	}
	
	private void processGreeting() throws AppProtocolException {
		GreetingInfo info = _greetingInfo;
		// The stored greeting is cleared before processing so that it is used only once.
		_greetingInfo = null;
		processGreeting(info);
	}
	
	protected void processGreeting(GreetingInfo info) throws AppProtocolException {
		// Checked again because free slots can change between reading the greeting and processing
		// it.
		if (checkEnoughFreeSlots(info.LocalPlayers.length) == false) return;

		// Duplicate local IDs in one greeting are a protocol error, checked before any player is
		// added.
		Set<Integer> ids = new HashSet<>();
		for (LocalPlayerInfo localPlayer : info.LocalPlayers) {
			if (ids.add(localPlayer.Id) == false) {
				throw new AppProtocolException("All local players must have a unique ID");
			}
		}
		
		P player;
		for (int i = 0; i < info.LocalPlayers.length; i++) {
			LocalPlayerInfo localPlayerInfo = info.LocalPlayers[i];
			int id = localPlayerInfo.Id;
			// The first entry must be the player already held under ID 0; every later entry takes
			// a new free slot under its own ID.
			if (i == 0) {
				player = players.get(0);
				if (id != player.getLocalID()) throw new AppProtocolException("Primary player must have the LocalID 0 (had " + id + ")");
			} else {
				if (players.containsKey(id)) throw new AppProtocolException("LocalID " + id + " already taken");
				PlayerSlot slot = getData().tryGetFreeSlot();
				if (slot == null) throw new RuntimeException("Slots were supposed to be available but aren't?");

				player = (P) ((GameData) getData()).addClientPlayer(slot, this, id);
			}
			setupPlayer(player, localPlayerInfo);
		}
		onGreetingDone();
	}
	
	private IMessage readJoin(ReceiverHelper receiver) throws IOException {
		LocalPlayerInfo info = readLocalPlayer(receiver.Stream, null);
		
		return () -> {
			// A join must fit the per-client cap, counting the new player, and must find a free
			// slot, or a refusal is sent. A duplicate ID is a protocol error.
			if (players.size() + 1  <= ((GameServerApp) Server).getMaxPlayersForClient(this)) {
				PlayerSlot slot = getData().tryGetFreeSlot();
				if (slot != null) {
					if (players.containsKey(info.Id)) throw new AppProtocolException("Players already contains that ID (" + info.Id + ")");

					P player = (P) ((GameData) getData()).addClientPlayer(slot, this, info.Id);
					setupPlayer(player, info);
					send(Server.msgJoin(player));
					return;
				}
			}
			
			send(Server.msgNojoin(info));
		};
	}
	
	private void onQuit(C_Quit msg) {
		quit(msg.Who);
	}
	
	private void onChat(C_ChatMessage msg) {
		if (isAdmin() == false && floodQuota >= FLOOD_QUOTA_THRESHOLD) {
			// Flooding: drop the message and raise the quota further
			floodQuota = Math.min(FLOOD_QUOTA_MAX, floodQuota + FLOOD_QUOTA_ADD_SPAM);
			return;
		}

		// The quota still rises when msg.Who matches no player.
		floodQuota = Math.min(FLOOD_QUOTA_MAX, floodQuota + FLOOD_QUOTA_ADD_CHAT);
		P player = getPlayer(msg.Who);
		if (player != null) {
			player.receiveChat(msg.Message);
		}
	}
	
	private IMessage readCommand(ReceiverHelper receiver) throws IOException {
		// A local ID byte is followed by a UTF string; the length limit and the player lookup run
		// later, when the returned message is processed.
		int who = receiver.Stream.readUnsignedByte();
		String sCmd = receiver.Stream.readUTF();
		
		return () -> {
			int maxlength = getMaxCommandLength();
			if (sCmd.length() > maxlength) {
				kick("Command exceeded maximum length of " + maxlength + " chars");
				return;
			}
			P player = getPlayer(who);
			// A command for ID 0 still goes to onCommand when there is no primary player, with a
			// null player, so an admin command can still be tried.
			if (player != null || who == 0) {
				onCommand(sCmd, player);
			}
		};	
	}
	
	protected int getMaxCommandLength() {
		return 1000;
	}
	
	protected void onCommand(String cmd, P localPlayer) throws AppProtocolException {
		// Admins' commands are offered to the server first; only commands it does not accept reach
		// the player.
		if (isAdmin()) {
			if (((GameServerApp) Server).tryCommand(this, cmd)) {
				return;
			}
		}
		
		if (localPlayer != null) localPlayer.onCommand(cmd);
	}

	@Override
	protected void onLagging(boolean lagging) {
		for (P player : players.values()) {
			player.sendFlags();
		}
	}

	@Override
	public boolean isVerifiedPeer() {
		return _isVerified;
	}

	@Override
	protected void onProtocolError(UnexpectedIOException ex) {	
		super.onProtocolError(ex);
		
		// Only peers that got past the greeting signature, which sets _isVerified, have errors
		// added to the game's error log.
		if (isVerifiedPeer() == false) return;
		
		Server.Game.addToErrorLog(ex);
	}

	
	// PASSWORD STUFF
		
	private byte[] _clientSalt;
	/**
	 * The server salt is set only when a password request is sent; a response that arrives while
	 * it is null is rejected.
	 */
	private byte[] _serverSalt;
	private GreetingInfo _greetingInfo;
	
	protected void onPasswordResponse(C_PasswordResponse msg) throws AppProtocolException {
		if (_serverSalt == null) throw new AppProtocolException("Who asked?");
		
		if (isPasswordCorrect(msg.PasswordHash)) {
			processGreeting();
		} else {
			// A wrong hash gets a fresh request with a new server salt, so each attempt uses its
			// own salt.
			sendPasswordRequest();
		}
	}
	
	protected boolean isPasswordCorrect(byte[] clientPassword) throws AppProtocolException {
		byte[] passwordBytes = Server.getPasswordBytes();
		if (passwordBytes == null) return true;
		
		// The expected hash combines the client salt from the greeting, this request's server salt
		// and the password bytes, and is compared byte by byte.
		byte[] passwordHash = getProtocol().getPasswordHash(_clientSalt, _serverSalt, passwordBytes);
		
		return Arrays.equals(passwordHash, clientPassword);
	}
	
	protected void sendPasswordRequest() {
		_serverSalt = getProtocol().getRandomPasswordSalt();
		
		S_PasswordRequest msg = new S_PasswordRequest(getProtocol());
		msg.ServerSalt = _serverSalt;
		send(msg);
	}
}
