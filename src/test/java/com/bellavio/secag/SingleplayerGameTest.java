package com.bellavio.secag;

import com.bellavio.helpers.game.ITickable;
import com.bellavio.secag.client.Agent;
import com.bellavio.secag.client.HeadlessClient;
import com.bellavio.secag.client.PlayerEntry;
import com.bellavio.secag.client.SecAgGameState;
import com.bellavio.secag.server.SecAgData;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The singleplayer job: the program starts as SecretAgents.main starts it (on a dispatcher thread
 * of the test instead of the EDT, and without a window: HeadlessClient), the main menu's
 * Singleplayer joins its client to the local server through the in-memory pipe, and the human
 * plays through GameClient.doAction against the server's AI until S_GameOver.
 */
class SingleplayerGameTest {
	@BeforeAll
	static void settingsFolder(@TempDir Path home) {
		System.setProperty("user.home", home.toString()); // Misc.getBellavioDir
	}

	@Test
	void theHumanPlaysItsTurnsAgainstTheAiUntilGameOver() throws Exception {
		TestGame game = TestGame.start("Human");
		HeadlessClient client = game.client();
		Human human = new Human(client);
		game.run(() -> {
			game.startServerAndConnectDirect(false, (char) 0, false, false, null, false, "Test"); // as the Singleplayer button
			// The UI ticks Human on the game's dispatcher, so it reads the client state on that
			// thread.
			client.getAppState().getUI().addTickable(human);
		});
		try {
			// GameOver completes only at S_GameOver; if it never does, this ends after 60 s.
			client.GameOver.get(60, TimeUnit.SECONDS);

			SecAgGameState gs = client.getAppState();
			SecAgData data = game.getServer().getData();
			assertTrue(human.Actions.containsAll(List.of(Protocol.ACTION_START, Protocol.ACTION_ROLLTHEDICE, Protocol.ACTION_TURNDONE,
				Protocol.ACTION_PLACESAFE, Protocol.ACTION_SUBMITSECRETPAPER)), human.Actions.toString());
			assertTrue(gs.tipAccepted, "secret paper accepted");
			assertEquals(TurnState.GameOver, data.getTurnState());
			// The human's move opened the safe, the only opening: every agent scored its house
			// (the ruin's -3 stops at 0), and the client shows the server's board.
			for (int i = 0; i < gs.agents.length; i++) {
				Agent agent = gs.agents[i];
				assertEquals(Math.max(0, data.getHouseScore(agent.getHouse())), agent.getPoints(), "agent " + i);
				assertEquals(data.getAgents()[i].getHouse(), agent.getHouse(), "agent " + i);
				assertEquals(data.getAgents()[i].getPoints(), agent.getPoints(), "agent " + i);
			}
			PlayerEntry me = gs.getMe();
			assertSame(gs.OwnAgent.get(), me.getRealAgent());
			assertEquals(1, me.getGuesses().size());
			// The one guess (its V1) names player 1, the AI.
			assertSame(gs.tryGetPlayer(1), me.getGuesses().get(0).V1);
		} finally {
			game.stop();
		}
	}

	/**
	 * The human's side, as a player answers on the lobby and the in-game screen; each step once, as
	 * the human gets one turn: the game ends at the first safe opening (/instawin), which no agent
	 * reaches in the AI's one move before it.
	 */
	private static final class Human implements ITickable {
		/**
		 * Also the guard for once: -1 and -2 mark steps that are not protocol actions.
		 */
		final Set<Integer> Actions = new HashSet<>();
		private final HeadlessClient client;

		Human(HeadlessClient client) {
			this.client = client;
		}

		@Override
		public boolean tick() {
			SecAgGameState gs = client.getAppState();
			PlayerEntry me = gs.getMe();
			if (!gs.isFullyConnected() || me == null || gs.gameOver)
				return true;
			if (!gs.GameInProgress.get()) {
				// The lobby is cut to 2 players first; Start is sent only once slot 1 holds the
				// AI.
				if (gs.getMaxPlayers() != 2)
					once(-1, () -> client.sendCommand("maxplayers 2")); // as the lobby's player count
				else if (gs.tryGetPlayer(1).isAI())
					once(Protocol.ACTION_START, () -> client.doAction(Protocol.ACTION_START)); // a second Start aborts
				return true;
			}
			once(-2, () -> client.chat("/instawin", 0)); // the host rolls a 7
			boolean myTurn = gs.playerTurn == me.getNr();
			if (myTurn && gs.turnState == TurnState.RollTheDice)
				once(Protocol.ACTION_ROLLTHEDICE, () -> client.doAction(Protocol.ACTION_ROLLTHEDICE));
			if (myTurn && gs.turnState == TurnState.Turn)
				once(Protocol.ACTION_TURNDONE, () -> client.doAction(Protocol.ACTION_TURNDONE, split(gs)));
			if (myTurn && gs.turnState == TurnState.ChooseSafePos) {
				// The first house without an agent; getAsInt throws if every house holds one.
				int empty = IntStream.range(0, Shared.NUM_HOUSES)
					.filter(h -> Stream.of(gs.agents).noneMatch(a -> a.getHouse() == h)).findFirst().getAsInt();
				once(Protocol.ACTION_PLACESAFE, () -> client.doAction(Protocol.ACTION_PLACESAFE, empty));
			}
			if (gs.turnState == TurnState.SubmitSecretPaper)
				once(Protocol.ACTION_SUBMITSECRETPAPER, () -> client.doAction(Protocol.ACTION_SUBMITSECRETPAPER, secretPaper(gs)));
			return true;
		}

		private void once(int step, Runnable send) {
			if (Actions.add(step))
				send.run();
		}

		/** One agent as far as the die lets it go towards the safe, the rest on the next agent. */
		private static int[] split(SecAgGameState gs) {
			int[] split = new int[gs.agents.length];
			int mover = 0, steps = 0;
			for (Agent agent : gs.agents) {
				// floorMod keeps the distance in 0..NUM_HOUSES-1: with safePos 2 and house 5 it
				// gives NUM_HOUSES - 3 instead of -3.
				int path = Math.floorMod(gs.safePos - agent.getHouse(), Shared.NUM_HOUSES);
				// Picks the agent with the longest path that the die still covers. If none
				// qualifies, agent 0 moves 0 steps and the whole roll goes to agent 1.
				if (path <= gs.dice && path > steps) {
					mover = agent.getNr();
					steps = path;
				}
			}
			split[mover] = steps;
			// The rest of the roll, so the split adds up to dice: with dice 6 and steps 4, the
			// mover gets 4 and the next agent 2. When the mover is the last agent, the rest wraps
			// round to agent 0.
			split[(mover + 1) % split.length] += gs.dice - steps;
			return split;
		}

		/** For each other player a different agent that is not the own one; -1 for the own and empty slots. */
		private static int[] secretPaper(SecAgGameState gs) {
			// One entry for each player slot, indexed by slot number.
			int[] paper = new int[gs.getMaxPlayers()];
			int own = gs.OwnAgent.get().getNr(), next = 0;
			for (int i = 0; i < paper.length; i++) {
				PlayerEntry player = gs.tryGetPlayer(i);
				// next skips the own agent and grows only for occupied slots that are not the own
				// one, so each of those players gets a different agent.
				if (next == own)
					next++;
				paper[i] = player.isMe() || !player.isOccupied() ? -1 : next++;
			}
			return paper;
		}
	}
}
