package com.bellavio.secag;

import com.bellavio.helpers.network.IpPort;
import com.bellavio.ioengine.serverbrowser.client.ServerEntry;
import com.bellavio.ioengine.serverbrowser.client.ServerListModel;
import com.bellavio.ioengine.serverbrowser.client.ui.IServerBrowserMiscProvider;
import com.bellavio.ioengine.serverbrowser.client.ui.IServerListView;
import com.bellavio.ioengine.serverbrowser.client.ui.ServerBrowserManager;
import com.bellavio.ioengine.serverbrowser.client.ui.ServerListViewSurrogate;
import com.bellavio.secag.client.PlayerEntry;
import com.bellavio.secag.client.SecAgGameState;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Two instances of the program in one JVM, each on its own dispatcher thread (TestGame): Alice
 * hosts as the Host button does (TCP on a free port, announced on the LAN or the Internet), Bob
 * joins over TCP on loopback and both act as the lobby's buttons do.
 */
class MultiplayerTest {
	private static final String SERVER = "Agents' Den";
	private TestGame host, guest;
	/**
	 * A char, as IpPort takes it; the value comes from a ServerSocket, so it is in 0..65535.
	 */
	private char port;

	/**
	 * user.home is set once for the whole class, before any game reads its settings folder.
	 */
	@BeforeAll
	static void settingsFolder(@TempDir Path home) {
		System.setProperty("user.home", home.toString()); // Misc.getBellavioDir
	}

	@BeforeEach
	void startBoth() throws Exception {
		// A new free port for each test, so a test never finds the previous host's server still
		// holding it.
		try (ServerSocket probe = new ServerSocket(0)) { port = (char) probe.getLocalPort(); }
		host = TestGame.start("Alice");
		guest = TestGame.start("Bob");
	}

	/** Host -> Start, announced on the LAN or (its UDP query on the game's port) on the Internet. */
	private void hostAGame(boolean internet) throws Exception {
		host.run(() -> host.startServerAndConnectDirect(true, port, !internet, internet, port, false, SERVER));
		host.await("the host in its lobby", () -> host.client().getAppState().isFullyConnected());
	}

	@AfterEach
	void stopBoth() throws Exception {
		// The nested finally stops the host even when stopping the guest throws.
		try { guest.stop(); }
		finally { host.stop(); }
	}

	/** Join -> Direct with 127.0.0.1 and the host's port; waits until both lobbies list Bob. */
	private void joinDirect() throws Exception {
		hostAGame(false);
		guest.run(() -> guest.client().connect(new IpPort("127.0.0.1", port)));
		awaitBobInBothLobbies();
	}

	private void awaitBobInBothLobbies() throws Exception {
		guest.await("Bob in the lobby", () -> guest.client().getAppState().isFullyConnected());
		// The host can see Bob later than Bob sees himself as connected, so both sides are
		// awaited.
		host.await("Bob in the host's lobby", () -> lobby(host.client().getAppState()).contains("Bob"));
	}

	/** The lobby as a client lists it: each player's name, marked when admin or the own. */
	private static List<String> lobby(SecAgGameState gs) {
		List<String> players = new ArrayList<>();
		for (PlayerEntry player : gs.enumeratePlayingPlayers())
			players.add(player.getName() + (player.isAdmin() ? " (admin)" : "") + (player.isMe() ? " (me)" : ""));
		return players;
	}

	private int bobsSlot() throws Exception {
		return guest.call(() -> guest.client().getAppState().getMe().getNr());
	}

	@Test
	void aSecondClientJoinsOverTcpAndGetsTheLobbyAndTheAdminsSettings() throws Exception {
		joinDirect();

		assertEquals(List.of("Alice (admin) (me)", "Bob"), host.call(() -> lobby(host.client().getAppState())));
		assertEquals(List.of("Alice (admin)", "Bob (me)"), guest.call(() -> lobby(guest.client().getAppState())));
		assertTrue(host.call(() -> host.client().getAppState().IsAdmin.get()), "the host has the admin's controls");
		assertFalse(guest.call(() -> guest.client().getAppState().IsAdmin.get()));
		assertEquals(SERVER, guest.call(() -> guest.client().getAppState().getServerName()));

		// The rule behind the assertion at 343: 0.7 of a limit of 100 is a quota of 70.
		host.run(() -> host.client().sendCommandIfFullyConnected("limit 100")); // as the lobby's Limit spinner
		guest.await("the new limit at Bob", () -> guest.client().getAppState().pointsForGameover == 100);
		assertEquals(70, guest.call(() -> guest.client().getAppState().pointsForSecretPaper), "the quota's 0.7 of it");
	}

	/** ServerBrowserScreen's list, without Swing: the manager's model is what the list shows. */
	private static final class ListView implements IServerListView<SecAgServerInfo> {
		ServerListModel<SecAgServerInfo> Servers;

		@Override public void initialize(ServerListViewSurrogate surrogate, ServerListModel<SecAgServerInfo> servers, IServerBrowserMiscProvider game) {
			Servers = servers;
		}
		@Override public void dispose() { }
		@Override public void doConnect() { }
		@Override public void closeDialog() { }
		@Override public void addFav() { }
		@Override public void removeFav() { }
	}

	@Test
	void theLanBrowserListsTheHostedGameAndJoinsIt() throws Exception {
		// Skipped while any interface other than loopback is up.
		assumeTrue(onlyLoopback(), "the LAN query is multicast and broadcast: run it in /work/shared/lan-sandbox");
		hostAGame(false);
		browseAndJoin(false);
	}

	@Test
	void theInternetBrowserListsTheGameTheMasterServerKnowsAndJoinsIt(@TempDir Path dir) throws Exception {
		try (WebServerStandIn master = new WebServerStandIn(dir.resolve("update.txt"))) {
			hostAGame(true);
			// The cast makes the port print as digits; a char would be appended as a single
			// character.
			master.awaitRequest("job=add&port=" + (int) port); // the heartbeat registers the game
			browseAndJoin(true);
		}
	}

	/** Join -> LAN or Internet: waits until the hosted game answers in the list, then its Join. */
	private void browseAndJoin(boolean internet) throws Exception {
		ListView view = new ListView();
		// The manager is created on Bob's dispatcher, the thread its list is later read on.
		ServerBrowserManager<SecAgServerInfo> browser = guest.call(() -> {
			ServerBrowserManager<SecAgServerInfo> manager = new ServerBrowserManager<>(guest, SecAgServerInfo::new, view);
			if (internet)
				manager.setInternetMode();
			else
				manager.setLANMode();
			return manager;
		});
		try {
			// Waits for an entry that has answered, since the info read below is only complete
			// once the game has replied.
			guest.await("the hosted game in the list", () -> answered(view) != null);
			List<Object> listed = guest.call(() -> {
				ServerEntry<SecAgServerInfo> den = answered(view);
				SecAgServerInfo info = den.getInfo();
				// The ping varies, so only its presence (>= 0) is compared.
				return List.of(den.getName(), info.NumHumanPlayers, info.MaxHumanPlayers, info.PointLimit, den.getPing() >= 0, info.TcpPort);
			});
			// a fresh host's lobby: Alice of 5 players, limit 41
			assertEquals(List.of(SERVER, 1, 5, 41, true, (int) port), listed, "name, players, limit, has a ping, port");

			guest.run(() -> guest.tryConnectTo(answered(view).getTcpAddresses())); // as the list's Join
			awaitBobInBothLobbies();
		} finally {
			// Stopped on Bob's dispatcher in the finally block, so the browser stops querying even
			// when an assertion fails.
			guest.run(browser::stop);
		}
	}

	private static boolean onlyLoopback() throws SocketException {
		for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
			if (networkInterface.isUp() && !networkInterface.isLoopback())
				return false;
		return true;
	}

	private static ServerEntry<SecAgServerInfo> answered(ListView view) {
		// The first entry that has answered; only one game is hosted.
		return view.Servers.getEntries().stream().filter(ServerEntry::hasAnswered).findFirst().orElse(null);
	}

	@Test
	void kickAndBanEndBobsConnectionWithTheirReasons() throws Exception {
		joinDirect();
		int bob = bobsSlot();
		// Bob's slot is read after each join, since the server assigns it when he joins.
		host.run(() -> host.client().doAction(Protocol.ACTION_KICK, bob)); // the lobby's kick: a click on Bob
		guest.await("Bob kicked", () -> guest.client().Disconnects.size() == 1);
		assertEquals(List.of("Kicked"), guest.call(() -> List.copyOf(guest.client().Disconnects)));
		host.await("Bob out of the host's lobby", () -> !lobby(host.client().getAppState()).contains("Bob"));

		guest.run(() -> guest.client().connect(new IpPort("127.0.0.1", port))); // a kick is no ban
		awaitBobInBothLobbies();
		int bobAgain = bobsSlot();
		host.run(() -> host.client().doAction(Protocol.ACTION_BAN, bobAgain)); // Ctrl+click: ban
		guest.await("Bob banned", () -> guest.client().Disconnects.size() == 2);

		guest.run(() -> guest.client().connect(new IpPort("127.0.0.1", port)));
		// A refused join also counts as a disconnect, with the reason Banned.
		guest.await("Bob refused", () -> guest.client().Disconnects.size() == 3);
		assertEquals(List.of("Kicked", "Banned", "Banned"), guest.call(() -> List.copyOf(guest.client().Disconnects)));
		assertEquals(List.of("Alice (admin) (me)"), host.call(() -> lobby(host.client().getAppState())));
	}

	@Test
	void chatReachesTheOtherClientAndAFloodIsMuted() throws Exception {
		joinDirect();
		host.run(() -> host.client().chat("Hello Bob", 0)); // the lobby's chat field
		guest.await("Alice's line in Bob's chat", () -> guest.client().Chat.contains(SecAgGameState.makeChatMsg(
			SecAgGameState.MsgType.CHAT, guest.client().getAppState().tryGetPlayer(0), "Hello Bob")));

		int bob = bobsSlot();
		guest.run(() -> {
			// All five lines are sent in one job on Bob's dispatcher, so they leave back to back.
			for (int i = 1; i <= 5; i++)
				guest.client().chat("spam " + i, 0);
			guest.client().doAction(Protocol.ACTION_READY, 1); // then Ready: the server handles and answers Bob's messages in order
		});
		// Bob's Ready is the marker: once the host sees it, the server has handled all five chat
		// lines before it.
		host.await("Bob ready", () -> host.client().getAppState().tryGetPlayer(bob).isReady());
		String chat = host.call(() -> host.client().Chat);
		// each line adds 5 to the flood quota, which mutes from 10 and drains 5 a second: the first two
		// pass (a third if a server tick drained in between), the last comes too soon
		assertTrue(chat.contains("spam 1") && chat.contains("spam 2"), chat);
		assertFalse(chat.contains("spam 5"), chat);
	}
}
