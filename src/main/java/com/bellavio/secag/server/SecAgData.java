/*
 * Runs the server side of a turn-based board game as a tick-driven state machine. It counts down a
 * start, then moves each turn through roll, move, wait, safe placement and a points check, with an
 * optional secret-paper round. tick counts nextThinkTick down. At zero it either advances the
 * automatic states or lets the AI at turn act. Public methods such as rollTheDice, doTurn and
 * placeSafe change turnState, broadcast a message and schedule the next think. All of them share
 * turnState, playerTurn, dice, safePos and the agents array, which is rebuilt at each start.
 */
package com.bellavio.secag.server;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MiscLINQ;
import com.bellavio.ioengine.game.server.GameData;
import com.bellavio.secag.Protocol;
import com.bellavio.secag.Shared;
import com.bellavio.secag.TurnState;
import com.bellavio.secag.dtos.InProgressGameState;
import com.bellavio.secag.dtos.S_ChooseSafePos;
import com.bellavio.secag.dtos.S_GameOver;
import com.bellavio.secag.dtos.S_GameState;
import com.bellavio.secag.dtos.S_Moved;
import com.bellavio.secag.dtos.S_RollTheDice;
import com.bellavio.secag.dtos.S_SafePlaced;
import com.bellavio.secag.dtos.S_Status;
import com.bellavio.secag.dtos.S_Turn;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class SecAgData extends GameData<SecAgPlayer, GameServer, Client>
{
	protected boolean useSecretPaper; //Players submit a secret paper once an agent reaches pointsForSecretPaper
	
	/**
	 * restarting blocks re-entry into completelyRestartGame and doSlotCheck. starting marks a
	 * running countdown. instawin forces a game over at the next points check and a dice of 7 for
	 * player 0.
	 */
	protected boolean restarting, starting, instawin;
	protected int pointsForGameover; //An agent with at least this many points ends the game
	protected int pointsForSecretPaper; //An agent with at least this many points triggers the secret paper
	protected int playerTurn; //Index of player
	protected int dice;
	/**
	 * House index of the safe; startGame sets it to 7.
	 */
	protected int safePos;
	protected int startTick;//Only on server
	
	protected Agent agents[];
	
	protected float secretPaperQuota; //Fraction of pointsForGameover that triggers the secret paper
	/**
	 * Ticks until tick acts again: 0 acts on this tick, and -1 from disableThink pauses automatic
	 * progress until setNextThink is called.
	 */
	private int nextThinkTick;
	/**
	 * Set when the secret-paper round begins, so that round happens at most once per game and
	 * isJoinable returns false afterwards.
	 */
	private boolean secretPapersSubmitted;
	
	private TurnState turnState = TurnState.RollTheDice;
	
	@Override
	protected void initialize()
	{
		super.initialize();
		// starting is not reset here.
		instawin = restarting = secretPapersSubmitted = false;
	}

	//#region Events
	@Override
	protected void onServerStarted() 
	{
	}

	@Override
	protected void fillAINames(List<String> configNames) 
	{
		AI.fillNames(configNames);
	}
	//#endregion
	
	//#region Tick
	private void tryAbortStarting()
	{
		if (starting)
		{
			starting = false;
			server.broadcast(server.Game.getLocalizer().translate("_Chat_Server_AbortStart"));
		}
	}
	
	@Override
	public void tick() 
	{
		//#region Start game
		if (!isGameInProgress() && starting)
		{
			// Readiness is checked again on each countdown tick, so a player who unreadies or
			// disconnects aborts the start.
			if (!startIsOK())
				tryAbortStarting();
			else
			{
				startTick--;
				if (startTick == 0)
					startGame();
				else
				{
					// Rounded up and at least 1, so the modulo never divides by zero. At 20 ticks
					// per second, a startTick of 101 announces at 100, 80, 60 and so on, which is
					// 100 / 20 = 5 seconds.
					int ticksPerSecond = (int)Math.max(1, Math.ceil(server.getTicksPerSecond()));
					if (startTick % ticksPerSecond == 0)
						server.broadcast(server.Game.getLocalizer().translate("_Chat_Server_StartIn", startTick / ticksPerSecond));
				}
			}
		}
		//#endregion
		
		super.tick();

		if (!this.isGameInProgress() || this.isGameOver())
		{
			return;
		}
		
		if (nextThinkTick > 0)
		{
			nextThinkTick--;
			return;
		}
		else if (nextThinkTick < 0)
			return;
		
		// These states advance on their own, whoever is at turn.
		switch (turnState)
		{
			case TurnWait:
				afterMove();
				return;
			case SafePlaced:
				checkAgentPoints();
				return;
			case SubmitSecretPaper:
				checkIfAllPlayersHaveSubmittedTheirSecretPaper();
				return;	
		}

		// The remaining states need a decision from the player at turn. For a human, thinking
		// stops until their action calls setNextThink.
		var p = getPlayer(playerTurn);
		if (!p.isAI())
		{
			disableThink();
			return;
		}

		switch(turnState)
		{
			case RollTheDice:
				rollTheDice();
				break;
			case Turn:
				doTurn(p.getAI().makeMovement());
				break;
			case ChooseSafePos:
				placeSafe(p.getAI().getSafePlacement());
				break;
			default:
				throw new IllegalStateException("Unknown state (" + turnState + ")");
		}
	}
	//#endregion
	
	//#region Data
	@Override
	protected void writeStartInfo(DataOutputStream dos, Client c) throws IOException
	{
		super.writeStartInfo(dos, c);
		getGameState(c.getPrimaryPlayer()).write(dos);
	}
	
	/**
	 * Built per player because MyAgent differs. Before a game starts, GameState is left unset.
	 */
	private S_GameState getGameState(SecAgPlayer me)
	{
		var msg = new S_GameState();
		if (!isGameInProgress())
			return msg;//EMPTY!
		
		var gs = msg.GameState = new InProgressGameState();
		gs.Agents = Stream.of(agents).map(x -> 
		{
			var agent = new InProgressGameState.Agent();
			agent.Color = x.Color;
			agent.Points = x.getPoints();
			agent.House = x.getHouse();
			agent.Position = x.getPos();
			return agent;
		}).toArray(i -> new InProgressGameState.Agent[i]);
		
		// Requires that me was given an agent when the game started.
		gs.MyAgent = me.getAgent().Nr;;
		gs.State = turnState;
		gs.PlayerAtTurn = playerTurn;
		gs.Dice = dice;
		gs.SafePos = safePos;
		return msg;
	}
	//#endregion

	public void restartGame()
	{
		instawin = false;
		turnState = TurnState.RollTheDice;
		starting = false;
		setGameInProgress(false, true);
		secretPapersSubmitted = false;
		
		sendGameState();
		
		server.broadcast(server.Game.getLocalizer().translate("_Chat_Server_Restarted"));
	}
	
	/**
	 * While restarting is true, doSlotCheck returns early, so slot checks during the AI kicks do
	 * not re-enter this method.
	 */
	public void completelyRestartGame()
	{
		if (restarting)
			return;
		restarting = true;
		
		for (int i = 0; i < maxPlayers; i++)
		{
			var p = tryGetPlayer(i);
			if (p != null && p.isAI())
				p.kick(false);
		}
		
		restartGame();
		restarting = false;
	}
	
	@Override
	public void setMaxPlayers(int newMax)
	{
		super.setMaxPlayers(newMax);
		onSettingChanged();
	}
	
	@Override
	public void setOpenGame(boolean val) 
	{
		super.setOpenGame(val);
		onSettingChanged();
	}
	
	public void setUseSecretPaper(boolean use)
	{
		useSecretPaper = use;
		server.updateFlags();
		onSettingChanged();
	}
	
	public void setLimit(int iLimit, float fSecretPaperQuota)
	{
		boolean recalc = false;
		// A value of -1 leaves that setting unchanged. Either change recomputes the threshold,
		// e.g. limit 30 with quota 0.5 gives round(15.0) = 15.
		if (iLimit != -1) { this.pointsForGameover = iLimit; recalc = true; }
		if (fSecretPaperQuota != -1) { this.secretPaperQuota = fSecretPaperQuota; recalc = true; }
		if (recalc)
			pointsForSecretPaper = Math.round(this.pointsForGameover * secretPaperQuota);

		server.update(Protocol.SERVERUPDATE_LIMIT);
		onSettingChanged();
	}
	
	@Override
	public void doSlotCheck() 
	{
		if (restarting)
			return;
		
		// In singleplayer, every open slot after slot 0 gets a player added.
		if (isSingleplayer())
		{
			for (int i = 1; i < maxPlayers; i++)
			{
				var s = slots[i];
				if (s.isOpen())
					addPlayer(s);
			}
		}
		// On a dedicated server without an admin, the first human not in game over becomes admin.
		// If every human is in game over, nobody does, and with no humans at all the server fully
		// restarts.
		if (server.isDedicated() && !hasAdmin())
		{
			//Find first human player not in game over, make admin
			boolean noPlayers = true;
			for (int i = 0; i < maxPlayers; i++)
			{
				var p = tryGetPlayer(i);
				if (p != null && !p.isAI())
				{
					noPlayers = false;
					if (p.inGameOver())
						continue;
					p.getClient().setAdmin(true);
					break;
				}
			}
			
			if (noPlayers) //No humans left: reset the dedicated server
				completelyRestartGame();
			
			return;
		}
	}
	
	public boolean isStarting()
	{
		return starting;
	}

	public void startStarting() 
	{
		if (starting)
			tryAbortStarting();
		else if (startIsOK())
		{
			starting = true;
			// A startTick of 1 starts the game on the very next tick.
			if (isSingleplayer() || server.Game.isDevmode())
				startTick = 1;
			else
				startTick = 1 + server.getSecondsInTicks(5);
		}
	}
	
	public boolean startIsOK()
	{
		int numHumans = 0;
		for (int i = 0; i < maxPlayers; i++)
		{
			var p = tryGetPlayer(i);
			// An open slot blocks the start unless the game is open, and every present player must
			// be ready and connected.
			if ((slots[i].isOpen() && !isOpenGame())
				|| (p != null && (!p.isReady() || !p.isConnected())))
				return false;
			
			if (p != null && !p.isAI())
				numHumans++;
		}
		// Multiplayer needs at least two humans.
		if (numHumans < 2 && !isSingleplayer())
			return false;
		return true;
	}
	
	private void startGame()
	{
		starting = false;
		secretPapersSubmitted = false;
		this.safePos = 7;
		this.turnState = TurnState.RollTheDice;
		this.playerTurn = Misc.getRandomInt(maxPlayers);
		// The count check keeps this loop from spinning forever when no slot holds a player.
		while (countConnectedPlayers() > 0 && slots[this.playerTurn].getPlayer() == null)
			this.playerTurn = (this.playerTurn + 1) % maxPlayers;
		
		// There are two more agents than player slots, capped at 7, e.g. 4 slots give 6 agents.
		// Shuffling gives each agent a distinct color, which needs NUM_COLORS of at least that
		// many.
		int numAgents = Math.min(maxPlayers + 2, 7);
		agents = new Agent[numAgents];
		{
			var colors = IntStream.range(0, Shared.NUM_COLORS).boxed().collect(Collectors.toList());
			Collections.shuffle(colors);
			
			for (int i = 0; i < agents.length; i++)
				agents[i] = new Agent(this, i, colors.get(i).intValue());
		}
		
		for (var player : enumerateConnectedPlayers())
		{
			// Clears last game's guesses. Each player then gets a distinct random agent nobody
			// holds yet.
			player.setThinkAgents(null);
			player.setAgent(getRandomFreeAgent());
		}
		
		setNextThink(1);
		onSettingChanged();
		onStartGame(true);
		sendGameState();
		if (instawin)
			checkAgentPoints();//For instawin testing
	}
	
	private void sendGameState()
	{
		for (var player : enumerateConnectedPlayers())
		{
			var client = player.getClient();
			if (client != null)
				client.send(getGameState(player));
		}
	}
	
	public void doInstawin()
	{
		instawin = true;
	}
	
	@Override
	protected boolean canAddAI() 
	{
		return !isGameInProgress();
	}
	
	public void unreadyAll()
	{
		for (var player : enumerateConnectedPlayers())
			player.setReady(player.isAdmin());
		
		tryAbortStarting();
	}
	
	public void onSettingChanged()
	{
		unreadyAll();//Sets all players as unready, except admins
		
		checkSlots();
	}
	
	public boolean isGameOver()
	{
		if (isGameInProgress() && turnState == TurnState.GameOver)
			return true;
		return false;
	}
	
	public Agent getRandomFreeAgent()
	{
		// Picks randomly among agents that no player holds.
		return Misc.getRandom(MiscLINQ.toList(MiscLINQ.filter(agents, x -> x.getPlayer() == null)));
	}
	
	public int getLimit()
	{
		return pointsForGameover;
	}
	
	public void nextPlayer()
	{
		turnState = TurnState.RollTheDice;

		// With players present, the loop steps cyclically to the next occupied slot after the
		// current one.
		if (countConnectedPlayers() == 0)
			playerTurn = 0;
		else
		{
			do {
				playerTurn++;
				if (playerTurn >= maxPlayers)
					playerTurn = 0;
			} while(slots[playerTurn].getPlayer() == null);
		}
		
		var msg = new S_RollTheDice();
		msg.PlayerAtTurn = playerTurn;
		server.sendToAll(msg);
		
		setNextThink(1);
	}
	
	public int getHighestScore()
	{
		if (!isGameInProgress())
			return 0;
		
		// getAsInt cannot fail here, since a game in progress has at least two agents.
		return Arrays.stream(agents)
			.mapToInt(Agent::getPoints)
			.max().getAsInt();
	}
	
	//#region AI interaction
	private void sendStatus()
	{
		var msg = new S_Status();
		msg.State = turnState;
		
		server.sendToAll(msg);
	}
	
	/**
	 * Example: with a goal of 30 and a paper threshold of 15, an agent at 16 triggers the paper
	 * round once. Reaching the goal also forces that round first if it has not happened, so game
	 * over follows the submissions.
	 */
	private void checkAgentPoints()
	{
		boolean overSecPap = false;
		boolean overGoal = instawin;
		for (int i = 0;i < agents.length; i++)
		{
			var a = agents[i];
			if (a.getPoints() >= pointsForSecretPaper)
				overSecPap = true;
			if (a.getPoints() >= pointsForGameover)
				overGoal = true;
		}
		
		if (overGoal)
			overSecPap = true;
		
		if (useSecretPaper && !secretPapersSubmitted && overSecPap)
		{
			secretPapersSubmitted = true;
			turnState = TurnState.SubmitSecretPaper;
			sendStatus();
			
			// AI players submit at once. Humans submit separately, and the poll in
			// checkIfAllPlayersHaveSubmittedTheirSecretPaper runs after 2 seconds.
			for (int playerNr = 0; playerNr < slots.length; playerNr++)
			{
				var p = tryGetPlayer(playerNr);
				if (p != null && p.isAI())
					if (!p.submitSecretPaper(p.getAI().getSecretPaperDecision()))
						throw new IllegalStateException("AI submitted a Secret Paper that was invalid!?");
			}
			setNextThink(2);
			return;
		}
		
		if (overGoal)
		{
			var msg = new S_GameOver();
			for (int playerNr = 0; playerNr < maxPlayers; playerNr++)
			{
				var p = tryGetPlayer(playerNr);
				if (p != null)
				{
					var msgPlayer = new S_GameOver.Player();
					msgPlayer.PlayerId = p.getNr();
					msgPlayer.OwnAgent = p.getAgent().Nr;
					if (useSecretPaper)
					{
						var thinkAgents = p.getThinkAgents();
						// thinkAgents is indexed by player number. The player's own entry and
						// empty slots are left out of the guesses.
						for (int iPlayer = 0;iPlayer < thinkAgents.length;iPlayer++)
						{
							if (iPlayer == playerNr)
								continue;//Skip self :)
							
							var otherPlayer = tryGetPlayer(iPlayer);
							if (otherPlayer != null)
							{
								int iAgent = thinkAgents[iPlayer];
								
								var guess = new S_GameOver.PlayerGuess();
								guess.PlayerId = iPlayer;
								guess.AgentId = iAgent;
								msgPlayer.ThinkAgents.add(guess);
							}
						}
					}
					msg.Players.add(msgPlayer);
					
					p.onGameOver();
				}
			}
			
			turnState = TurnState.GameOver;
			server.sendToAll(msg);
			
			// A dedicated server revokes admin from every human and returns to the lobby right
			// after announcing the result.
			if (server.isDedicated())
			{
				for (int playerNr = 0; playerNr < maxPlayers; playerNr++)
				{
					var p = tryGetPlayer(playerNr);
					if (p != null && !p.isAI())
					{
						p.getClient().setAdmin(false);
					}
				}

				restartGame();
			}
			return;
		}
		
		nextPlayer();
	}
	
	private void checkIfAllPlayersHaveSubmittedTheirSecretPaper()
	{
		// While any player's thinkAgents is still null, automatic progress pauses.
		if (MiscLINQ.firstOrDefault(enumerateAllPlayers(x -> x.getThinkAgents() == null)) != null)
		{
			disableThink();
			return;
		}
		
		checkAgentPoints();
	}
	//#endregion
	
	public void setNextThink(float inSeconds)
	{
		// Negative delays are clamped to 0, so this never disables thinking.
		nextThinkTick = server.getSecondsInTicks(Math.max(0, inSeconds));
	}
	
	public void disableThink()
	{
		nextThinkTick = -1;
	}
	
	public boolean isCurrentPlayer(SecAgPlayer player, TurnState state)
	{
		// A null player matches whoever is at turn, as long as the state matches.
		if (isGameInProgress() && (player == null || this.playerTurn == player.getNr()) && this.turnState == state)
			return true;
		return false;
	}
	
	//#region Events
	public void rollTheDice()
	{
		dice = Misc.getRandomInt(6) + 1;

		if (instawin && playerTurn == 0)
			dice = 7;
		
		turnState = TurnState.Turn;
		var msg = new S_Turn();
		msg.Dice = dice;
		server.sendToAll(msg);
		
		setNextThink(2);
	}
	
	/**
	 * @param results How far each agent moves, 0 = don't move. The sum must equal the dice.
	 */
	public void doTurn(int[] results)
	{
		var player = tryGetPlayer(playerTurn);
		
		// A wrong length is a hard error for an AI. A human's client is told to correct it
		// instead.
		if (results.length != agents.length)
		{
			if (player.isAI())
				throw new IllegalArgumentException("AI sent " + Misc.join(" ", results) + " for " + agents.length + " | dice=" + dice);
			else
				player.getClient().sendFixWrongNumberOfPlayers();
			
			return;
		}
		
		//Check if sum equals dice and no agent moves backwards or further than the dice
		int sum = 0;
		boolean outOfRange = false;
		for (int i : results)
		{
			if (i < 0 || i > dice)
				outOfRange = true;
			sum += i;
		}
		
		if (outOfRange || sum != dice)
		{
			if (player.isAI())
				throw new IllegalArgumentException("AI sent " + Misc.join(" ", results) + " for " + agents.length + " | dice=" + dice);
			else
				return;
		}
		
		// AI players are told about the move before any agent state changes.
		for (var aiPlayer : enumerateConnectedPlayers(x -> x.isAI()))
			aiPlayer.getAI().notifyMoveEvent(player, results);
		
		turnState = TurnState.TurnWait;
		
		var msg = new S_Moved();
		msg.Moves = new S_Moved.Move[agents.length];
		for (int i = 0;i < agents.length;i++)
		{
			var move = msg.Moves[i] = new S_Moved.Move();
			var agent = agents[i];
			int movedBy = results[i];
			
			agent.move(movedBy);
			move.MovedBy = movedBy;
			
			// An agent that moved gets a random position in its new house that no other agent
			// there occupies. This relies on at least one free position existing.
			if (movedBy > 0)
			{
				int house = agent.getHouse();
				int[] freePositions = IntStream.range(0, Shared.NUM_POSITIONS)
						.filter(pos -> !MiscLINQ.any(agents, x -> x != agent && x.getHouse() == house && x.getPos() == pos)).toArray();
				
				agent.setPos(Misc.getRandom(freePositions));
			}

			move.Position = agent.getPos();
		}
		server.sendToAll(msg);
		
		// The wait grows with the roll, e.g. dice 4 waits 6.5 seconds before afterMove runs.
		setNextThink(dice + 2.5f);
	}
	
	/**
	 * Checks for safe, if no agent is in the safe house -> nextPlayer. Else set turn to ChooseSafePos.
	 * AI players are notified of the agents' scores.
	 */
	private void afterMove()
	{
		// If no agent stands on the safe house, play passes straight to the next player.
		if (Arrays.stream(agents).noneMatch(x -> x.getHouse() == this.safePos))
		{
			nextPlayer();
			return;
		}
		
		var msg = new S_ChooseSafePos();
		msg.NewAgentPoints = new int[agents.length];
		int[] scoreForAI = new int[agents.length];
		for (int i = 0;i < agents.length;i++)
		{
			var agent = agents[i];
			// AI players receive score() * 4, while clients receive getPoints().
			scoreForAI[i] = agent.score() * 4;
			
			msg.NewAgentPoints[i] = agent.getPoints();
		}
		
		turnState = TurnState.ChooseSafePos;
		server.sendToAll(msg);
		
		setNextThink(2);
		var turnPlayer = tryGetPlayer(playerTurn);
		for (var player : enumerateConnectedPlayers(x -> x.isAI()))
		{
			player.getAI().notifySafeEvent(turnPlayer, scoreForAI);
		}

		// If the player at turn is no longer playing, the safe is placed randomly right away.
		if (!slots[playerTurn].isPlaying())
			placeSafeRandomly();
	}
	
	public void placeSafe(int pos)
	{
		// Rejected positions are ignored, so the state stays ChooseSafePos and the chooser can try
		// again.
		if (pos < 0 || pos >= Shared.NUM_HOUSES)
			return;//Not a house
		
		var agentAtPos = MiscLINQ.firstOrDefault(agents, x -> x.getHouse() == pos);
		if (agentAtPos != null)
			return;//Can't place on an agent
		
		this.safePos = pos;
		turnState = TurnState.SafePlaced;
		
		var msg = new S_SafePlaced();
		msg.NewSafePos = this.safePos;
		server.sendToAll(msg);
		
		setNextThink(3);
	}
	//#endregion
	
	boolean validateSecretPaper(SecAgPlayer player, int[] results)
	{
		// results is indexed by player number and is rewritten in place: empty slots and the
		// player's own entry become -1. Every other entry must be a valid agent number, must not
		// be the player's own agent and must not repeat an earlier entry.
		for (int i = 0;i < results.length;i++)
		{
			if (slots[i].getPlayer() == null)
			{
				results[i] = -1;
				continue;
			}
			
			if (i == player.getNr())
			{
				results[i] = -1;
				continue;
			}
			
			//validate them
			if (results[i] < 0 || results[i] >= agents.length)
				return false;
			
			if (results[i] == player.getAgent().Nr)
				return false;
			
			for (int j = 0;j < i;j++)
			{
				if (results[i] == results[j])
					return false;
			}
		}
		
		return true;
	}
	
	public int getRandomPlaceForSafe()
	{
		List<Integer> places = new ArrayList<Integer>();
		for (int i = 0;i < Shared.NUM_HOUSES;i++)
			places.add(i);
		
		// remove(Integer) removes by value, not by index, so every house holding an agent is
		// dropped.
		for (int i = 0;i < agents.length;i++)
			places.remove(Integer.valueOf(agents[i].getHouse()));
		
		return Misc.getRandom(places);
	}
	
	public void placeSafeRandomly()
	{
		placeSafe(getRandomPlaceForSafe());
	}
	
	public Agent[] getAgents() { return this.agents; }
	
	public int getDice() { return this.dice; }
	
	public int getSafeHouse() { return this.safePos; }
	
	public int getHouseScore(int house)
	{
		// The ruin house is worth -3. Every other house is worth its own index.
		if (house == Shared.HOUSE_RUIN)
			return -3;
		return house;
	}
	
	@Override
	public SecAgPlayer createPlayer() {
		return new SecAgPlayer();
	}

	public boolean isJoinable() {
		// No one can join once the secret-paper round has begun or the game is over.
		if (secretPapersSubmitted || turnState == TurnState.GameOver)
			return false;
		return true;
	}

	public TurnState getTurnState() {
		return turnState;
	}
}
