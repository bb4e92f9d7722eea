package com.bellavio.secag;

import com.bellavio.helpers.async.dispatcher.Dispatcher;
import com.bellavio.helpers.async.dispatcher.ThreadDispatcher;
import com.bellavio.secag.client.GameClient;
import com.bellavio.secag.client.HeadlessClient;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The program as SecretAgents.main starts it, with -dev (no start countdown, the /instawin
 * command), on a dispatcher thread of its own instead of the EDT, so that several games run in one
 * JVM, and with HeadlessClient, which opens no window. The settings go to user.home/.bellavio/TestGame:
 * the tests point user.home at a temporary folder.
 */
class TestGame extends SecretAgents {
	private static final long TIMEOUT_SECONDS = 20;
	/**
	 * Each game has its own dispatcher thread, so several games run in one JVM without sharing a
	 * UI thread.
	 */
	private final ThreadDispatcher dispatcher = ThreadDispatcher.runOnNewThread("SecAg", false);
	/**
	 * Completed by createClient while the game starts; client() waits on it.
	 */
	private final CompletableFuture<HeadlessClient> client = new CompletableFuture<>();

	@Override protected Dispatcher createUIDispatcher() { return dispatcher; }
	@Override protected boolean skipLoadMedia() { return true; } // HeadlessClient.loadMedia
	@Override protected boolean shouldCheckForUpdates() { return false; }
	@Override protected GameClient createClient() {
		// If createClient runs again, complete does nothing and join still returns the first
		// client.
		client.complete(new HeadlessClient(this));
		return client.join();
	}

	/** Starts a game, waits until it has loaded and names its player as the main menu's name field. */
	static TestGame start(String playerName) throws Exception {
		// Media is loaded here, before the game starts, because skipLoadMedia makes the game skip
		// its own loading.
		HeadlessClient.loadMedia();
		TestGame game = new TestGame();
		game.start(new String[] { "-dev" });
		// First waits for the client to exist, then for it to finish loading, each for up to 20 s.
		game.client.get(TIMEOUT_SECONDS, TimeUnit.SECONDS).Loaded.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
		// Set on the dispatcher, the thread that owns the settings.
		game.run(() -> game.Settings.PlayerName = playerName);
		return game;
	}

	HeadlessClient client() {
		return client.join();
	}

	/** Runs the job on the game's dispatcher, as the UI runs its events, and returns its result. */
	<T> T call(Callable<T> job) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		dispatcher.dispatch(() -> {
			try {
				result.complete(job.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		return result.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
	}

	void run(Runnable job) throws Exception {
		call(() -> {
			job.run();
			return null;
		});
	}

	/** Waits until the condition, checked on the game's dispatcher, holds. */
	void await(String what, BooleanSupplier condition) throws Exception {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(TIMEOUT_SECONDS);
		// Each check runs as a separate job on the dispatcher; between checks, a stopped game or
		// the deadline fails the wait early.
		while (!call(condition::getAsBoolean)) {
			assertFalse(isStopped(), "the game stopped (an error, see the log) before: " + what);
			assertTrue(System.nanoTime() < end, "timed out waiting for: " + what);
			Thread.sleep(20);
		}
	}

	/** Shuts the game down as closing its window does, and restores the handler Game.start set. */
	void stop() throws Exception {
		CompletableFuture<Void> stopped = new CompletableFuture<>();
		dispatcher.dispatch(() -> {
			shutDown();
			// The test thread waits on the future, not the dispatcher, so the dispatcher stays
			// free to finish the shutdown.
			ShutdownDone.await(() -> stopped.complete(null));
		});
		stopped.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
		// Disposed only after the shutdown has completed on it.
		dispatcher.dispose();
		Thread.setDefaultUncaughtExceptionHandler(null);
	}
}
