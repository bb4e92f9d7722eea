/*
 * Runs the game's headless server in-process. Each test points user.home at a temporary folder and
 * may write a settings file with an enabled HeadlessConfig. It then starts SecretAgents with
 * -headless, feeding System.in from a pipe and teeing System.out into a buffer. Commands typed
 * into the pipe drive the server, and the tests poll the printed text, the server state or
 * TestGame clients until the expected result shows. The class timeout bounds waitFor, which has no
 * limit of its own.
 */
package com.bellavio.secag;

import com.bellavio.helpers.network.IpPort;
import com.bellavio.secag.server.GameServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The headless dedicated server (-headless) as an operator runs it: its config in the settings
 * file, the saved game settings and start arguments, players joining over TCP and the commands
 * typed on its console, with what it prints.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class HeadlessServerTest {
	/**
	 * The game's printing threads and the test thread both use this buffer, so each write and read
	 * locks on it.
	 */
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	/**
	 * Both streams are captured when the test instance is created, before headless replaces them,
	 * so restoreTheConsole can put the real console back.
	 */
	private final PrintStream stdout = System.out;
	private final InputStream stdin = System.in;

	@AfterEach
	void restoreTheConsole() {
		System.setOut(stdout);
		System.setIn(stdin);
		Thread.setDefaultUncaughtExceptionHandler(null); // set by Game.start
	}

	@Test
	void theFirstStartWritesItsConfigDisabledAndStops(@TempDir Path home) throws Exception {
		System.setProperty("user.home", home.toString()); // Misc.getBellavioDir
		// Nothing is ever written to this pipe, so the console stays silent while the disabled
		// config makes the game stop.
		SecretAgents game = headless(new PipedInputStream(new PipedOutputStream()));
		assertTrue(waitFor(game::isStopped));
		Path file = home.resolve(".bellavio/SecretAgents/settings.dat");
		waitFor(() -> Files.exists(file) && !game.Settings.Saving.get()); // saved after a short delay
		String settings = Files.readString(file);
		// (?s) lets . cross newlines; the pattern expects the config saved disabled, with
		// "maxplayers 5" as item 0 of args.
		assertTrue(settings.matches("(?s).*HeadlessConfig \\{\\s*enabled = '0'\\s*args \\{\\s*0 = 'maxplayers 5'.*"), settings);
		assertTrue(printed().contains("You need to enable the headless mode"), printed());
	}

	@Test
	void anEnabledConfigWithoutArgsGetsTheDefaultArgsAndStarts(@TempDir Path home) throws Exception {
		// With no args block, maxplayers comes from the default start argument.
		enabledConfig(home, "", "");
		PipedOutputStream console = new PipedOutputStream();
		SecretAgents game = headless(new PipedInputStream(console));
		// The wait also ends when the game stops, so a failed start is reported by the next assert
		// with the printed text instead of hanging until the timeout.
		waitFor(() -> game.getServer() != null && game.getServer().isRunning() || game.isStopped());
		assertFalse(game.isStopped(), printed());
		assertEquals(5, game.getServer().getData().getMaxPlayers(), "the default start argument");
		type(console, "exit");
		assertTrue(waitFor(game::isStopped));
	}

	@Test
	void startsFromItsConfigAndTakesConsoleCommands(@TempDir Path home) throws Exception {
		// The args block sets maxplayers 3, and the root line stores a limit of 30 that status
		// prints later.
		int port = enabledConfig(home, "\t\targs {\n\t\t\t0 = 'maxplayers 3'\n\t\t}\n", "\tlimit = '30'\n");

		TestGame player = TestGame.start("Bob"), other = TestGame.start("Carol"); // first: a game's start takes System.out
		PipedOutputStream console = new PipedOutputStream();
		SecretAgents game = headless(new PipedInputStream(console));
		try {
			GameServer server = waitFor(() -> game.getServer() != null && game.getServer().isRunning()) ? game.getServer() : null;
			assertEquals(3, server.getData().getMaxPlayers(), "start argument");
			Runnable join = () -> player.client().connect(new IpPort("127.0.0.1", (char) port));
			Runnable otherJoins = () -> other.client().connect(new IpPort("127.0.0.1", (char) port));
			// Carol is fully connected before Bob connects, which gives her slot 0 and Bob slot 1,
			// as the status line below expects.
			other.run(otherJoins);
			other.await("Carol on the server", () -> other.client().getAppState().isFullyConnected());
			player.run(join);
			player.await("Bob on the server", () -> player.client().getAppState().isFullyConnected());

			type(console, "status");
			assertTrue(waitFor(() -> printed().contains("Limit: 30")), "saved limit"); // not in progress: no score
			assertTrue(printed().matches("(?s).*1: rdy - Bob - /127\\.0\\.0\\.1.*"), printed());
			other.run(() -> other.client().quit()); // slot 0 leaves, Bob keeps slot 1
			player.await("Carol's leave in Bob's chat", () -> player.client().Chat.contains(player.getLocalizer().translate("_RemoveReason_Left", "Carol")));
			type(console, "status");
			waitFor(() -> printed().contains("Players: 1 /") || game.isStopped());
			assertFalse(game.isStopped(), "the status of a server whose slot 0 is free");

			other.run(otherJoins);
			other.await("Carol back on the server", () -> other.client().getAppState().isFullyConnected());

			// Carol has already quit and rejoined, so her count serves as a baseline and the kick
			// is checked as one more disconnect.
			int carols = other.call(() -> other.client().Disconnects.size());
			type(console, "kick 127.0.0.1"); // both of that address
			player.await("Bob kicked", () -> player.client().Disconnects.size() == 1);
			other.await("Carol kicked", () -> other.client().Disconnects.size() == carols + 1);
			type(console, "ban 127.0.0.1");
			assertTrue(waitFor(() -> printed().contains("Added /127.0.0.1 to the banlist.")));
			player.run(join);
			player.await("Bob refused", () -> player.client().Disconnects.size() == 2);
			type(console, "banlist");
			assertTrue(waitFor(() -> printed().contains("1 bans:\n\t0\t/127.0.0.1")));
			// unban takes the index that banlist printed, not the address.
			type(console, "unban 0");
			assertTrue(waitFor(() -> printed().contains("Unbanned #0 (/127.0.0.1)")));
			player.run(join);
			player.await("Bob back on the server", () -> player.client().getAppState().isFullyConnected());
			assertEquals(List.of("Kicked", "Banned"), player.call(() -> List.copyOf(player.client().Disconnects)));
			// From the IPv6 loopback, Carol's address differs from Bob's, so kick ::1 removes only
			// her.
			other.run(() -> other.client().connect(new IpPort("::1", (char) port)));
			other.await("Carol on the server from ::1", () -> other.client().getAppState().isFullyConnected());
			type(console, "kick ::1"); // Carol alone
			player.await("Carol's kick in Bob's chat", () -> player.client().Chat.contains(player.getLocalizer().translate("_RemoveReason_Kick", "Carol")));

			type(console, "cmd password secret");
			assertTrue(waitFor(() -> server.getPasswordBytes() != null), "a server command");
			type(console, "exit");
			assertTrue(waitFor(game::isStopped), "exit command");
			assertFalse(server.isRunning());
		} finally {
			// The nested finally stops Bob's game even if stopping Carol's throws.
			try { other.stop(); }
			finally { player.stop(); }
		}
	}

	/**
	 * Writes an enabled headless config on a free port, with the given lines added inside it and
	 * after it, as the settings file in home; returns the port.
	 */
	private static int enabledConfig(Path home, String headlessLines, String rootLines) throws Exception {
		System.setProperty("user.home", home.toString()); // Misc.getBellavioDir
		int port;
		// Port 0 lets the system pick a free port; the socket closes before the game binds that
		// port itself.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Path settings = home.resolve(".bellavio/SecretAgents/settings.dat");
		Files.createDirectories(settings.getParent());
		// The text uses the PropDB layout: blocks in braces and values in single quotes.
		// headlessLines go inside HeadlessConfig and rootLines after it, inside Root.
		Files.writeString(settings, "Root {\n\tHeadlessConfig {\n\t\tenabled = '1'\n\t\tport = '" + port
			+ "'\n\t\tannounceInet = '0'\n" + headlessLines + "\t}\n" + rootLines + "}\n");
		return port;
	}

	/** Starts SecretAgents -headless with the given console, printing to the console and to printed. */
	private SecretAgents headless(PipedInputStream console) {
		SecretAgents game = new SecretAgents(); // sets System.out to the console
		// This is the stream the constructor installed, so output still reaches it as well as the
		// buffer.
		PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				out.write(b);
				synchronized (printed) {
					printed.write(b);
				}
			}
		}, true, StandardCharsets.UTF_8));
		// The pipe is set before start, so the game reads its commands from it.
		System.setIn(console);
		game.start(new String[] { "-headless" });
		return game;
	}

	private String printed() {
		synchronized (printed) {
			return printed.toString(StandardCharsets.UTF_8);
		}
	}

	private static void type(PipedOutputStream console, String line) throws Exception {
		// Each command ends with a newline, and the flush hands the bytes to the reading end.
		console.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		console.flush();
	}

	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// This loop has no time limit of its own: a condition that never holds runs until the
		// class's 60-second timeout, so the method only ever returns true.
		while (!condition.getAsBoolean())
			Thread.sleep(50);
		return true;
	}
}
