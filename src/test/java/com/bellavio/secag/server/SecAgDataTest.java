package com.bellavio.secag.server;

import com.bellavio.secag.SecretAgents;
import com.bellavio.secag.TurnState;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The turn rules of SecAgData in a game of two AIs on the real server (initialized, not started),
 * ticked by hand. A bad split from an AI throws where a human's is ignored; both pass the same
 * check.
 */
class SecAgDataTest {
	private SecAgData data;

	@BeforeAll
	static void settingsFolder(@TempDir Path home) {
		// This changes user.home for every later test in the same JVM.
		System.setProperty("user.home", home.toString()); // Misc.getBellavioDir
	}

	@BeforeEach
	void startGame() {
		// The server is initialized but not started, so it moves only when the test calls tick.
		GameServer server = new GameServer(new SecretAgents());
		server.initialize();
		data = server.getData();
		data.setMaxPlayers(2);
		data.tryAddAI();
		data.tryAddAI();
		data.setLimit(41, 0.7f); // the settings' defaults
		data.setUseSecretPaper(true);
		// startStarting and one tick put the game in progress.
		data.startStarting();
		data.tick();
		assertTrue(data.isGameInProgress());
	}

	@Test
	void anOpenGameStartedWithEmptySlotsGivesTheFirstTurnToAPlayer() {
		// Twenty games make it likely that some draw falls on an empty slot.
		for (int start = 0; start < 20; start++) { // the first turn is drawn at random
			GameServer server = new GameServer(new SecretAgents());
			server.initialize();
			SecAgData open = server.getData();
			open.setMaxPlayers(7);
			open.setOpenGame(true);
			open.tryAddAI();
			open.tryAddAI();
			open.startStarting();
			open.tick();
			assertTrue(open.isGameInProgress());
			// With the next think at 0, the next tick acts at once.
			open.setNextThink(0);
			open.tick(); // the player at turn rolls
			assertEquals(TurnState.Turn, open.getTurnState());
		}
	}

	@Test
	void theSplitMustUseTheWholeDieWithoutMovingBack() {
		data.rollTheDice();
		int die = data.getDice();
		Agent[] agents = data.getAgents();
		int[] split = new int[agents.length];
		// The split sums to die - 1, one short of the die.
		split[0] = die - 1;
		assertThrows(IllegalArgumentException.class, () -> data.doTurn(split), "one short");
		split[0] = die;
		split[1] = 1;
		// This split sums to die - 1 + 1... the sum is die, but agent 2 would move back.
		split[2] = -1;
		assertThrows(IllegalArgumentException.class, () -> data.doTurn(split), "one back");
		// Rejected splits leave the turn state unchanged.
		assertEquals(TurnState.Turn, data.getTurnState());

		// die - 1 + 1 = die with no negative step, so the split is accepted.
		split[0] = die - 1;
		split[2] = 0;
		data.doTurn(split);
		assertEquals(TurnState.TurnWait, data.getTurnState());
		assertEquals(die - 1, agents[0].getHouse());
		assertEquals(1, agents[1].getHouse());
	}

	@Test
	void theSafeGoesOnlyOnAHouseWithoutAgents() {
		data.getAgents()[0].move(5); // the others stay in house 0; the safe is in house 7
		// House 5 holds agent 0 and house 0 holds the others, so both placements are refused. The
		// safe stays in 7 and the state doesn't advance.
		data.placeSafe(5);
		data.placeSafe(0);
		assertEquals(7, data.getSafeHouse());
		assertEquals(TurnState.RollTheDice, data.getTurnState());
		data.placeSafe(3);
		assertEquals(3, data.getSafeHouse());
		assertEquals(TurnState.SafePlaced, data.getTurnState());
	}

	@Test
	void theSecretPaperComesOnceAtTheRoundedQuotaThenTheGameEndsAtTheLimit() {
		Agent agent = data.getAgents()[0];
		agent.setScore(28);
		assertEquals(TurnState.RollTheDice, afterSafePlaced(), "below round(41 * 0.7) = 29");
		agent.setScore(29);
		assertEquals(TurnState.SubmitSecretPaper, afterSafePlaced());
		data.setNextThink(0);
		data.tick(); // both AIs have handed in their paper
		assertEquals(TurnState.RollTheDice, data.getTurnState());
		agent.setScore(41);
		assertEquals(TurnState.GameOver, afterSafePlaced());
	}

	@Test
	void reachingTheLimitBelowTheQuotaStillHoldsTheSecretPaper() {
		data.setLimit(-1, 1.5f); // round(41 * 1.5) = 62
		// A score of 41 reaches the limit but not the quota of 62, and the paper still comes
		// first.
		data.getAgents()[0].setScore(41);
		assertEquals(TurnState.SubmitSecretPaper, afterSafePlaced());
	}

	/**
	 * This places the safe in house 3, which holds no agent, ticks once at once, and returns the
	 * resulting state.
	 */
	private TurnState afterSafePlaced() {
		data.placeSafe(3);
		data.setNextThink(0);
		data.tick();
		return data.getTurnState();
	}
}
