package com.bellavio.secag;

import com.bellavio.secag.server.GameServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The headless dedicated server (-headless): it starts from its HeadlessConfig with the saved game
 * settings, accepts TCP clients and takes server commands typed on the console until exit.
 */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class HeadlessServerTest {

	@Test
	void startsFromItsConfigAndTakesConsoleCommands(@TempDir Path home) throws Exception {
		System.setProperty("user.home", home.toString()); // Misc.getBellavioDir
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Path settings = home.resolve(".bellavio/SecretAgents/settings.dat");
		Files.createDirectories(settings.getParent());
		Files.writeString(settings, "Root {\n\tHeadlessConfig {\n\t\tenabled = '1'\n\t\tport = '" + port
			+ "'\n\t\tannounceInet = '0'\n\t\targs {\n\t\t\t0 = 'maxplayers 3'\n\t\t}\n\t}\n\tlimit = '30'\n}\n");

		InputStream stdin = System.in;
		PipedOutputStream console = new PipedOutputStream();
		System.setIn(new PipedInputStream(console));
		try {
			SecretAgents game = new SecretAgents();
			game.start(new String[] { "-headless" });
			GameServer server = waitFor(() -> game.getServer() != null && game.getServer().isRunning()) ? game.getServer() : null;

			waitFor(() -> { // the listener starts right after the server
				try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port)) {
					return client.isConnected();
				} catch (java.io.IOException e) {
					return false;
				}
			});
			assertEquals(3, server.getData().getMaxPlayers(), "start argument");
			assertEquals(30, server.getData().getLimit(), "saved limit");

			console.write("cmd password secret\n".getBytes(StandardCharsets.UTF_8));
			assertTrue(waitFor(() -> server.getPasswordBytes() != null), "password command");
			console.write("exit\n".getBytes(StandardCharsets.UTF_8));
			assertTrue(waitFor(game::isStopped), "exit command");
			assertFalse(server.isRunning());
		} finally {
			System.setIn(stdin);
			Thread.setDefaultUncaughtExceptionHandler(null); // set by Game.start
		}
	}

	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		while (!condition.getAsBoolean())
			Thread.sleep(50);
		return true;
	}
}
