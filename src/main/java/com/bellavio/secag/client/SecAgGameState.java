/*
 * Client-side state for a board game in which each player secretly controls one agent. Server data
 * arrives in two ways: stream readers parse it into queued IMessage lambdas, and the onX handlers
 * take decoded DTOs. Both update the agents, turn state, scores and ingame screen. tick advances
 * score and movement animations and requests repaints, and render draws the map, agents and score
 * bars from the shared fields. onGameOver works out the final uncovering bonuses from the revealed
 * identities. A chat log capped at MAX_CHAT_MSGS is rebuilt into one HTML string on every change.
 */
package com.bellavio.secag.client;

import com.bellavio.helpers.HtmlEscape;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MiscLINQ;
import com.bellavio.helpers.MutableInt;
import com.bellavio.helpers.Pair;
import com.bellavio.helpers.Stopwatch;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.binding.BoolObservable;
import com.bellavio.helpers.binding.MyBoolObservable;
import com.bellavio.helpers.binding.MyObservable;
import com.bellavio.helpers.binding.Observable;
import com.bellavio.helpers.localizer.TextWithArguments;
import com.bellavio.helpers.network.ReceiverHelper;
import com.bellavio.helpers.ui.awt.MiscAWT;
import com.bellavio.helpers.web.ExternalIP;
import com.bellavio.ioengine.AppProtocolException;
import com.bellavio.ioengine.NetUtil;
import com.bellavio.ioengine.base.IMessage;
import com.bellavio.ioengine.game.client.GameState;
import com.bellavio.iogame.ConsoleCommand;
import com.bellavio.secag.Protocol;
import com.bellavio.secag.SecretAgents;
import com.bellavio.secag.TurnState;
import com.bellavio.secag.client.ui.MediaLib;
import com.bellavio.secag.client.ui.UserInterface;
import com.bellavio.secag.client.ui.screens.IngameScreen;
import com.bellavio.secag.dtos.InProgressGameState;
import com.bellavio.secag.dtos.S_ChooseSafePos;
import com.bellavio.secag.dtos.S_GameOver;
import com.bellavio.secag.dtos.S_GameState;
import com.bellavio.secag.dtos.S_Moved;
import com.bellavio.secag.dtos.S_RollTheDice;
import com.bellavio.secag.dtos.S_SafePlaced;
import com.bellavio.secag.dtos.S_Status;
import com.bellavio.secag.dtos.S_TipAccepted;
import com.bellavio.secag.dtos.S_Turn;
import com.bellavio.secag.server.GameServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

public class SecAgGameState extends GameState<GameClient, PlayerEntry, UserInterface, SecretAgents> {
	
	/**
	 * ChatColor wraps the text of that type in a font tag; CHAT has null and so gets no colour
	 * wrapper.
	 */
	public static enum MsgType {
		CHAT(null), INFO("#505000"), DEBUG("#000050"), CLIENT_INFO("#005000");
		public final String ChatColor;
		MsgType(String chatcolor) { ChatColor = chatcolor; }
	}

	public static final int MAX_CHAT_MSGS = 50;
	
	/**
	 * Indexed by agent colour number, so only 0 to 6 are valid; any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final Color[] COLORS_AGENTS = new Color[] {
		Color.RED,
		Color.BLUE,
		Color.YELLOW,
		Color.GREEN,
		new Color(237, 157, 38),
		new Color(200, 0, 200),
		Color.BLACK };
	public static Color getAgentColor(int agentColor) { return COLORS_AGENTS[agentColor]; }
	
	// property wrapper for field hostWantsRestart
	private final MyBoolObservable hostWantsRestart = new MyBoolObservable(false);
	/**
	 * Public read-only view of hostWantsRestart; it is written by the initPreUI binding and
	 * cleared in onGameOver.
	 */
	public final BoolObservable HostWantsRestart = hostWantsRestart.Getter;
	
	// game state:
	public TurnState turnState = TurnState.GameOver;
	/**
	 * fadeIn counts ticks down from 60 after restart; safePos indexes MediaLib.mapCoords;
	 * playerTurn is validated against the player count before it is stored.
	 */
	public int pointsForGameover, pointsForSecretPaper, playerTurn, dice, safePos, fadeIn;
	public boolean showRendertime, tipAccepted, gameOver, useSecretPaper, showLocalDebugStats;
	public Agent[] agents;
	public int[] moves;

	// UI stuff:
	public IngameScreen ingameScreen;
	
	// server stuff:
	protected GameServer server; // optional
	
	// chat:
	protected final List<String> chatMsgs = new ArrayList<>();
	
	// etc:
	private Task<String> extIPGetter;
	/**
	 * Set from the server's MyAgent index in onGameState.
	 */
	private final MyObservable<Agent> ownAgent = new MyObservable<Agent>(null);
	public final Observable<Agent> OwnAgent = ownAgent.Getter;
	
	public SecAgGameState() { }

	@Override
	protected UserInterface createUI() { return new UserInterface(); }
	
	@Override
	protected void initPreUI() {
		super.initPreUI();
		// The binding hands the callback a boolean, and the callback stores its negation as the
		// restart flag.
		bindCheckInProgressWhenConnected(x -> hostWantsRestart.set(!x));
	}

	@Override
	public void reset() {
		super.reset();
		// restart calls restart on every player slot, and agents is emptied afterwards, so render
		// and tick see zero agents until onGameState fills them.
		restart();
		agents = new Agent[0];
		chatMsgs.clear();
		showRendertime = false;
	}
	
	public void restart() {
		moves = null;
		fadeIn = 60;
		tipAccepted = false;
		gameOver = false;
		for (int i=0; i<players.length; i++) tryGetPlayer(i).restart();
	}
	
	@Override
	protected void onFullyConnected() {
		// server is read by render whenever this flag is true, so it is assigned before any frame
		// can use the stats.
		showLocalDebugStats = this.serverLocal && this.client.getGame().isDevmode();
		server = client.getGame().getServer();
		// Pushes the chat collected so far to the UI before the base class completes the
		// connection.
		buildChat();
		super.onFullyConnected();
	}
	
	public void render(Graphics2D g) {
		long renderStopwatch = Stopwatch.start();
		
		g.drawImage(MediaLib.background, 0, 0, null);
		g.drawImage(MediaLib.map, 0, 0, null);
		g.setColor(Color.BLACK);
		
		// Column 0 of mapCoords holds the safe location and agents use pos + 1; the safe is hidden
		// while a new position is being chosen.
		if (this.turnState != TurnState.ChooseSafePos) {
			Point point = MediaLib.mapCoords[this.safePos][0];
			g.drawImage(MediaLib.tresor, point.x - MediaLib.tresor.getWidth() / 2,
				point.y - MediaLib.tresor.getHeight() / 2, null);
		}

		// draw agents from back to front
		Agent[] agentsZOrdered = this.agents.clone();
		// Sorts a copy by screen y plus shift, so lower agents are drawn last and overlap higher
		// ones, while agents keeps its index order, which doubles as the agent number.
		Arrays.sort(agentsZOrdered, Comparator.comparingInt(agent -> MediaLib.mapCoords[agent.getHouse()][agent.getPos() + 1].y + agent.getShift().y));

		// Halos are drawn in their own pass so that no halo is painted over another agent's image.
		for (Agent agent : agentsZOrdered) { // white halos
			Point point = MediaLib.mapCoords[agent.getHouse()][agent.getPos() + 1];
			Point shift = agent.getShift();
			g.drawImage(agent.Color.Halo, point.x - 20 + shift.x, point.y - 24 + shift.y, null);
		}
		
		for (Agent agent : agentsZOrdered) {
			Point point = MediaLib.mapCoords[agent.getHouse()][agent.getPos() + 1];
			Point shift = agent.getShift();
			g.drawImage(agent.Color.Image, point.x - 20 + shift.x, point.y - 20 + shift.y, null);
		}
		
		// score bars
		g.drawImage(MediaLib.guiLine, 600, 0, null);
		
		int totalHeight = 206;
		// Example: 4 agents give 206/4 = 51, capped to 50, so start = 150 + 206 − 200 = 156; 7
		// agents give 29 and start 153, so the bars always end near y = 356. With 0 agents the
		// division yields infinity, the cast gives Integer.MAX_VALUE, the cap sets 50 and the loop
		// runs no times.
		int heightPerAgent = (int) ((double)totalHeight / this.agents.length); // how much vertical space per agent
		if (heightPerAgent > 50) heightPerAgent = 50;
		int start = 150 + totalHeight - this.agents.length * heightPerAgent;
		
		g.setFont(MediaLib.fontPoints);
		for (int i = 0; i < this.agents.length; i++) {
			Agent agent = agents[i];
			// The bar is scaled so that pointsForGameover fills 195 px, and it is clamped there;
			// points beyond the limit show as "+" instead.
			int barWidth = (int) (agent.getDPoints() / pointsForGameover * 195);
			if (barWidth > 195) barWidth = 195;
			
			// Copies the first barWidth columns of the 50-px-high score image and stretches them
			// vertically into this agent's row height.
			g.drawImage(MediaLib.score[agent.Color.Nr], 605, start + heightPerAgent * i, 605 + barWidth, start + heightPerAgent * i + heightPerAgent, 0, 0, barWidth, 50, null);
			// A 6-px-wide end cap from the source is stretched to 8 px and placed at the bar's
			// end.
			g.drawImage(MediaLib.scoreEnd, 600 + barWidth, start + heightPerAgent * i, 608 + barWidth, start + heightPerAgent * i + heightPerAgent, 0, 0, 6, 50, null);
			g.setColor(agent.Color.Foreground);
			int showPoints = agent.getShowPoints();
			MiscAWT.drawVerticalCenteredString(showPoints + "", 615, start + heightPerAgent * i, heightPerAgent, g);
			if (showPoints > pointsForGameover) MiscAWT.drawCenteredString("+", 780, start + heightPerAgent * i, 20, heightPerAgent, g);
		}
		
		if (useSecretPaper) { // wenn Geheimpapiere benutzt wurden
			// Example: with a secret-paper limit of 30 and a game-over limit of 60, pos = 0.5 ×
			// 196 = 98, so the marker is drawn at x = 699.
			int pos = (int) ((double)pointsForSecretPaper / pointsForGameover * 196);
			g.drawImage(MediaLib.secPapLine, 601 + pos, 150, null);
		}

		// debug
		if (showLocalDebugStats) { // is localhost: draw network stats (server-side, that is)
			g.setFont(MediaLib.fontLabelVerySmall);
			g.setColor(Color.WHITE);
			g.drawString("sent: " + server.firstClientSentBytes + " bytes / " + server.firstClientSentPackets + " packets",
				0, 15);
		}
		
		if (showRendertime) {
			g.setFont(MediaLib.fontLoading); g.setColor(Color.BLUE);
			g.drawString("Zeit: " + Stopwatch.getMillis(renderStopwatch) + " ms", 0, 50); }
	}	
	
	@Override
	public void tick() {
		boolean doRepaint = false;
		// Score convergence runs even when no game is in progress, so point animations still
		// finish after game over.
		if (this.agents != null) for (int i=0; i<this.agents.length; i++) {
			if (this.agents[i].convergePoints()) doRepaint = true;
		}
		if (GameInProgress.get()) {
			if (fadeIn > 0) { fadeIn--; doRepaint = true; }
			for (int i=0; i<this.agents.length; i++) {
				Agent a = this.agents[i];
				// Stops at the first agent whose tick reports a change, so later agents are not
				// ticked in that frame.
				if (a.tick()) { doRepaint = true; break; }
			}
		}
		super.tick();
		// One repaint per tick at most, however many sources asked for it.
		if (doRepaint) ui.repaint();
	}
	
	
	// ##########################################
	// ############ Message handling ############
	// ##########################################
	
	@Override
	protected void onChatMsg(String msg, PlayerEntry sender) { addChatMsg(MsgType.CHAT, sender, msg); }
			
	@Override
	protected void setServerFlags(int flags) throws AppProtocolException {
		super.setServerFlags(flags);
		// The secret-paper flag controls the marker line in render and the guess scoring in
		// onGameOver.
		useSecretPaper = Misc.getFlag(flags, Protocol.SERVERFLAG_SECRETPAPER);
		ui.update();
	}
	
	@Override
	protected void setMaxPlayers(int newPlayers) {
		super.setMaxPlayers(newPlayers);
		ui.update();
	}
	
	@Override
	protected void setServerName(String newName) {
		super.setServerName(newName);
		// A remote server gets a welcome line; a locally hosted multiplayer game gets a hosting
		// line plus an async external IP lookup; single player gets neither.
		if (!serverLocal) addSystemMsg(MsgType.INFO, ui.getLocalizer().translate("_Chat_Welcome", serverName));
		else if (!this.singleplayer) {
			addSystemMsg(MsgType.INFO, ui.getLocalizer().translate("_Chat_Hosting", serverName));
			this.extIPGetter = ExternalIP.getAsync(true);
			// The callback clears the field, and onDisconnected cancels a lookup that is still
			// pending.
			this.extIPGetter.await(ip -> {
				addSystemMsg(MsgType.CLIENT_INFO, ui.getLocalizer().translate("_Chat_ExternalIP", ip));
				this.extIPGetter = null;
			});
		}
	}
	
	@Override
	protected void readStartInfo(ReceiverHelper rh, List<IMessage> messages) throws IOException {
		super.readStartInfo(rh, messages);
		S_GameState msg = new S_GameState();
		// The stream is read now so the next reader starts at the right position; the state is
		// only applied when the queued message runs.
		msg.read(rh.Stream);
		messages.add(() -> onGameState(msg));
	}
	
	@Override
	protected void readStartUpdates(ReceiverHelper rh, List<IMessage> messages) throws IOException {
		super.readStartUpdates(rh, messages);
		// The start updates carry one LIMIT update, read with the same parser as live updates.
		messages.add(readServerUpdate(rh.Stream, Protocol.SERVERUPDATE_LIMIT));
	}
	
	@Override
	protected IMessage readServerUpdate(DataInputStream in, int nr) throws IOException {
		switch (nr) {
		case Protocol.SERVERUPDATE_LIMIT: // game over points
			// Two unsigned shorts (0 to 65535) are read eagerly, in the order game-over limit then
			// secret-paper limit, and applied later by the returned lambda.
			final int iLimit = in.readUnsignedShort(), iSecPapLimit = in.readUnsignedShort();
			return () -> {
				pointsForGameover = iLimit;
				pointsForSecretPaper = iSecPapLimit;
				// Before the connection is complete the values are only stored, without a UI
				// refresh.
				if (isFullyConnected()) ui.update();
			};
		default:
			return super.readServerUpdate(in, nr);
		}
	}

	@Override
	protected void processServerCommand(ConsoleCommand c) throws AppProtocolException {
		// Only this command with no parameters goes to the ingame screen; everything else is
		// handled by the base class.
		if (c.Action.equals("wrong_number_of_players") && c.Params.length == 0) ingameScreen.plsFixThis();
		else super.processServerCommand(c); }
	
	public void onGameState(S_GameState msg) throws AppProtocolException {
		// A null state means no game is running, and the rest of the fields are left as they are.
		if (msg.GameState == null) { setGameInProgress(false); return; }
		InProgressGameState gs = msg.GameState;
		MutableInt agentNr = new MutableInt();
		// MutableInt lets the lambda number the agents 0, 1, 2… in message order, so an agent's
		// array index equals its number.
		agents = Stream.of(gs.Agents)
			.map(x -> new Agent(agentNr.Value++, x.Color, x.House, x.Position, x.Points))
			.toArray(Agent[]::new);
		turnState = gs.State;
		playerTurn = NetUtil.rangeExclusive(gs.PlayerAtTurn, getMaxPlayers());
		dice = gs.Dice;
		safePos = gs.SafePos;
		// MyAgent indexes the array directly, so a bad value throws ArrayIndexOutOfBoundsException
		// rather than the protocol exception that getAgentNetwork raises.
		ownAgent.set(agents[gs.MyAgent]);
		setGameInProgress(true);
	}
	
	/**
	 * Every turn-state change refreshes the status display of the ingame screen, so ingameScreen
	 * must be set before any of these handlers run.
	 */
	private void setTurnState(TurnState newState) {
		turnState = newState;
		ingameScreen.updateStatus(); }
	
	void onRollTheDice(S_RollTheDice msg) throws AppProtocolException {
		playerTurn = NetUtil.rangeExclusive(msg.PlayerAtTurn, protocol.getMaxPlayers());
		setTurnState(TurnState.RollTheDice);
	}
	
	void onTurn(S_Turn msg) {
		dice = msg.Dice;
		MediaLib.SoundDice.play();
		setTurnState(TurnState.Turn);
	}
	
	void onChooseSafePos(S_ChooseSafePos msg) throws AppProtocolException {
		// The agent count is checked before NewAgentPoints is indexed.
		NetUtil.ensureValue(agents.length, msg.NewAgentPoints.length, "Num agents");
		MediaLib.SoundSafeOpened.play();
		int[] oldPoints = new int[agents.length];
		// The old points are captured before each overwrite so the stats can show before and
		// after.
		for (int i=0; i<agents.length; i++) { Agent a = agents[i]; oldPoints[i] = a.getPoints(); a.setPoints(msg.NewAgentPoints[i]); }
		// safePos still holds the position of the safe just opened; onSafePlaced replaces it
		// later.
		ingameScreen.addStatsSafe(this.safePos, oldPoints, msg.NewAgentPoints);
		setTurnState(TurnState.ChooseSafePos);
	}
	
	void onSafePlaced(S_SafePlaced msg)  {
		safePos = msg.NewSafePos;
		MediaLib.SoundSafePlaced.play();
		setTurnState(TurnState.SafePlaced);
	}
	
	void onStatus(S_Status msg) throws AppProtocolException {
		// SubmitSecretPaper is the only status this message may carry.
		if (msg.State == TurnState.SubmitSecretPaper) setTurnState(msg.State);
		else throw new AppProtocolException("Illegal status '" + msg.State + "'");
	}
	
	public void onMoved(S_Moved moved) throws AppProtocolException {
		NetUtil.ensureValue(this.agents.length, moved.Moves.length, "Num agents");
		// Pending animations are finished first so each agent starts its new move from its settled
		// position.
		skipMovement();
		// moves keeps each agent's step count for the turn statistics.
		this.moves = new int[this.agents.length];
		for (int i=0; i<this.agents.length; i++) {
			S_Moved.Move m = moved.Moves[i];
			this.moves[i] = m.MovedBy;
			this.agents[i].move(m.MovedBy, m.Position);
		}
		ingameScreen.addStatsMoved(playerTurn, this.moves);
		setTurnState(TurnState.TurnWait);
	}
	
	void onTipAccepted(S_TipAccepted msg) throws AppProtocolException {
		int maxPlayers = getMaxPlayers();
		NetUtil.ensureValue(maxPlayers, msg.Players.length, "Num players");
		// Locks each slot's guessed agent, after the length check guarantees one entry per slot.
		for (int i=0; i<maxPlayers; i++) tryGetPlayer(i).lockThinkAgent(msg.Players[i]);
		this.tipAccepted = true;
		this.ingameScreen.updateStatus();
	}
	
	Agent getAgentNetwork(int nr) throws AppProtocolException { return NetUtil.ensureValue(agents, nr); }

	void onGameOver(S_GameOver msg) throws AppProtocolException {
		// Ignores a game-over message when no game is running and a second one for a game already
		// ended.
		if (!GameInProgress.get() || this.gameOver) return;
		List<Agent> anonymousAgents = new ArrayList<>();
		// Starts with every agent; agents owned by players are removed below, and those left are
		// anonymous dummies.
		Collections.addAll(anonymousAgents, this.agents);
		for (S_GameOver.Player msgPlayer : msg.Players) {
			PlayerEntry player = getPlayerNetwork(msgPlayer.PlayerId);
			Agent agent = getAgentNetwork(msgPlayer.OwnAgent);
			List<Pair<PlayerEntry, Agent>> guesses = new ArrayList<>();
			for (S_GameOver.PlayerGuess msgGuess : msgPlayer.ThinkAgents) {
				guesses.add(new Pair<>(getPlayerNetwork(msgGuess.PlayerId), getAgentNetwork(msgGuess.AgentId))); }
			player.setScoringInfo(agent, guesses);
			anonymousAgents.remove(agent);
		} // for players
		// Dummies get a bonus of 0.
		for (Agent dummy : anonymousAgents) dummy.setRealPoints(0);
		for (int i=0; i<this.maxPlayers; i++) {
			PlayerEntry player = tryGetPlayer(i);
			if (!player.isPlaying()) continue;
			Agent agent = player.getRealAgent();
			// Every playing player needs an agent, and guesses as well when secret paper is on;
			// otherwise a protocol exception ends processing before any state changes to GameOver.
			if (agent == null || (this.useSecretPaper && player.getGuesses() == null)) {
				throw new AppProtocolException(player.toString() + " has no agent or guesses assigned - this will not do!"); }
			int add = 0;
			// Example: two correct guesses plus one dummy the player assigned to no one give add =
			// 3 × UNCOVER_BONUS.
			if (this.useSecretPaper) for (Pair<PlayerEntry, Agent> guess : player.getGuesses()) {
				if (guess.V1.getRealAgent() == guess.V2) {
					add += Agent.UNCOVER_BONUS; // +5 points for successful guesses
					guess.V2.addDiscoverer(player.getName());
					agent.addDiscovered(guess.V1.getName()); // and add info to player agent
				}
			} // for guesses
			if (this.useSecretPaper) for (Agent dummy : anonymousAgents) {
				// A dummy earns the bonus only if this player did not pin it on any player.
				boolean assignedToPlayer = MiscLINQ.any(player.getGuesses(), x -> x.V2 == dummy);
				if (!assignedToPlayer) {
					add += Agent.UNCOVER_BONUS; // +5 points for dummy agent
					dummy.addDiscoverer(player.getName());
					agent.addDiscovered("Anonymous" + dummy.Color.Nr);
				}
			}
			agent.setRealPoints(add);
		}
		if (this.useSecretPaper) { // set points per hidden agent and anonymous
			for (Agent agent : this.agents) agent.checkApplyHiddenBonus();
		}
		turnState = TurnState.GameOver;
		gameOver = true;
		// Clears any pending restart request; the game-over UI is notified last, after all scores
		// are final.
		hostWantsRestart.set(false);
		ui.onGameOver();
	} // method
	
	public void addSystemMsg(MsgType type, String msg) { addChatMsg(type, null, msg); }
	public void addChatMsg(MsgType type, PlayerEntry sender, String msg) {
		while (this.chatMsgs.size() >= MAX_CHAT_MSGS) this.chatMsgs.remove(0);
		this.chatMsgs.add(makeChatMsg(type, sender, msg));
		if (type == MsgType.CHAT) MediaLib.SoundChat.play();
		// The whole HTML is rebuilt and pushed to the UI on each message.
		buildChat();
	}
	private void buildChat() {
		StringBuilder sb = new StringBuilder();
		sb.append("<html><body>");
		int chatCount = this.chatMsgs.size();
		for (int i=0; i<chatCount; i++) {
			String chatMsg = this.chatMsgs.get(i);
			if (i != 0) sb.append("<br>");
			sb.append(chatMsg);
		}
		sb.append("</body></html>");
		String text = sb.toString();
		ui.setChat(text);
	}
	public static String makeChatMsg(MsgType type, PlayerEntry sender, String msg) {
		StringBuilder sb = new StringBuilder();
		if (sender != null) {
			String senderName = sender.getName();
			sb.append("<font color=\"#500000\"><b>");
			// Both the sender name and the message text pass through HtmlEscape before they are
			// embedded in the markup.
			sb.append(HtmlEscape.sanitizeForLabel(senderName));
			sb.append("</b></font>: ");
		}
		if (type.ChatColor != null) sb.append("<font color=\"").append(type.ChatColor).append("\">");
		sb.append(HtmlEscape.sanitizeForLabel(msg));
		if (type.ChatColor != null) sb.append("</font>");
		return sb.toString();
	}

	private void skipMovement() {
		for (Agent a : this.agents) a.skipMovement();
	}
	
	@Override
	protected void onDisconnected(TextWithArguments reason) {
		super.onDisconnected(reason);
		// Ends running movement animations so agents do not keep moving after the connection is
		// lost.
		skipMovement();
		if (this.extIPGetter != null) { this.extIPGetter.cancel(); this.extIPGetter = null; }
	}
	
	@Override
	protected PlayerEntry createSlot() { return new PlayerEntry(); }
	/**
	 * Returns the slot of the client's primary local player.
	 */
	public PlayerEntry getMe() { return client.getPrimaryLocalPlayer().getSlot(); }
	
} // class
