package com.bellavio.secag.client;

import com.bellavio.secag.SecretAgents;
import com.bellavio.secag.TurnState;
import com.bellavio.secag.client.ui.screens.GameOverScreen;
import com.bellavio.secag.dtos.InProgressGameState;
import com.bellavio.secag.dtos.S_GameOver;
import com.bellavio.secag.dtos.S_GameState;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.HeadlessException;
import java.nio.file.Path;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** The final points and ranks the client gives at game over (SecAgGameState.onGameOver, GameOverScreen.init). */
class GameOverScoringTest {
	@BeforeAll
	static void settingsFolder(@TempDir Path home) {
		// This changes user.home for every later test in the same JVM.
		System.setProperty("user.home", home.toString()); // Misc.getBellavioDir
	}

	@Test
	void secretPaperBonusesAndRanksWithTies() throws Exception {
		HeadlessClient.loadMedia();
		HeadlessClient client = new HeadlessClient(new SecretAgents());
		client.initialize();
		client.doInit();
		SecAgGameState gs = client.getAppState();
		gs.setMaxPlayers(3);
		String[] names = { "Ann", "Bob", "Cid" };
		for (int i = 0; i < names.length; i++) {
			gs.tryGetPlayer(i).setName(names[i]);
			gs.tryGetPlayer(i).onConnected();
		}
		// Ann owns agent 0, Bob 1, Cid 2; agents 3 and 4 are dummies
		int[] boardPoints = { 20, 15, 25, 30, 5 };
		S_GameState state = new S_GameState();
		state.GameState = new InProgressGameState();
		state.GameState.State = TurnState.SubmitSecretPaper;
		state.GameState.Agents = IntStream.range(0, boardPoints.length).mapToObj(i -> {
			InProgressGameState.Agent agent = new InProgressGameState.Agent();
			agent.Color = i;
			agent.Points = boardPoints[i];
			return agent;
		}).toArray(InProgressGameState.Agent[]::new);
		// gs.agents take their board points from this state, and the assertions below read the
		// same agents.
		gs.onGameState(state);
		// The flag is set after onGameState, and the expected bonuses below assume it.
		gs.useSecretPaper = true;

		// guesses[player][other player] = agent: Ann finds Bob, Bob finds Ann, Cid finds nobody;
		// all of them name dummy 4, only Cid names dummy 3, nobody finds Cid's agent
		int[][] guesses = { { -1, 1, 4 }, { 0, -1, 4 }, { 3, 4, -1 } };
		S_GameOver msg = new S_GameOver();
		for (int p = 0; p < guesses.length; p++) {
			S_GameOver.Player player = new S_GameOver.Player();
			player.PlayerId = p;
			// OwnAgent = p ties player p to agent p, as the comment above says.
			player.OwnAgent = p;
			for (int other = 0; other < guesses.length; other++) {
				// A player makes no guess about their own agent, so the -1 entries in guesses are
				// never sent.
				if (other == p)
					continue;
				S_GameOver.PlayerGuess guess = new S_GameOver.PlayerGuess();
				guess.PlayerId = other;
				guess.AgentId = guesses[p][other];
				player.ThinkAgents.add(guess);
			}
			msg.Players.add(player);
		}
		gs.onGameOver(msg);

		// +5 a correct guess, +5 a dummy left unnamed, +10 to an agent nobody discovered
		int[] expected = { 20 + 5 + 5, 15 + 5 + 5, 25 + 10, 30, 5 + 10 };
		assertArrayEquals(expected, Stream.of(gs.agents).mapToInt(Agent::getRealPoints).toArray());

		try {
			new GameOverScreen(gs.getUI(), gs).init();
		} catch (HeadlessException e) {
			// the rank labels are drawn into screen-compatible images; the ranks are set before them
		}
		// 30, 25, 35, 30, 15 points: the tie shares rank 2, the next is 4th
		assertArrayEquals(new int[] { 2, 4, 1, 2, 5 }, Stream.of(gs.agents).mapToInt(Agent::getRank).toArray());
	}
}
