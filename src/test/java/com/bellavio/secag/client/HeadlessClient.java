package com.bellavio.secag.client;

import com.bellavio.helpers.localizer.TextWithArguments;
import com.bellavio.secag.SecretAgents;
import com.bellavio.secag.client.ui.MediaLib;
import com.bellavio.secag.client.ui.UserInterface;
import com.bellavio.secag.client.ui.screens.IngameScreen;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.JPanel;

/**
 * The program's client (GameClient, SecAgGameState, IngameScreen) with a user interface that opens
 * no window, so tests run without a display: UserInterface builds a JFrame and MediaLib.load cuts
 * its images for the screen device, and a headless JVM has neither.
 */
public class HeadlessClient extends GameClient {
	/** Completes once the client has loaded (UserInterface.onLoaded). */
	public final CompletableFuture<Void> Loaded = new CompletableFuture<>();
	/**
	 * Completes when the client has scored the game over (UserInterface.onGameOver), or with the
	 * error Game.onError reports or the reason of a disconnect.
	 */
	public final CompletableFuture<Void> GameOver = new CompletableFuture<>();
	/** The chat as the client last showed it (UserInterface.setChat); read on the game's dispatcher. */
	public String Chat = "";
	/** The reason of each disconnect (UserInterface.onDisconnected), in order; read on the game's dispatcher. */
	public final List<String> Disconnects = new ArrayList<>();

	public HeadlessClient(SecretAgents game) {
		super(game);
	}

	@Override
	protected SecAgGameState createAppState() {
		// Only the user interface is swapped; the game state is the real SecAgGameState.
		return new SecAgGameState() {
			@Override
			protected UserInterface createUI() {
				return new HeadlessUI();
			}
		};
	}

	/** MediaLib as the client reads it outside painting: its own fonts, blank images, every spot at 0,0. */
	public static void loadMedia() throws Exception {
		// Only the fonts are loaded. The images and spots are filled by hand instead of by
		// MediaLib.load, which needs a screen device.
		MediaLib.loadImportant();
		BufferedImage blank = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		// Seven entries share one 1x1 image, so code that reads index 7 or above throws.
		BufferedImage[] blanks = new BufferedImage[7];
		Arrays.fill(blanks, blank);
		MediaLib.agents = MediaLib.halos = MediaLib.cards = MediaLib.upndown = MediaLib.events = blanks;
		// There are 12 by 8 spots, each its own Point at 0,0, so none is null.
		MediaLib.mapCoords = new Point[12][8];
		for (Point[] house : MediaLib.mapCoords)
			Arrays.setAll(house, i -> new Point());
	}

	private class HeadlessUI extends UserInterface {
		private final JPanel window = new JPanel(null);
		private IngameScreen ingame;

		@Override
		public void onLoaded() {
			// The in-game screen is made once and reused. restart and removeAll clear the window
			// before it is added again.
			ingame = new IngameScreen(this, gs);
			// as checkGameState: a game in progress shows the in-game screen
			gs.bindCheckInProgressWhenConnected(inProgress -> {
				gs.restart();
				window.removeAll();
				if (inProgress) {
					window.add(ingame);
					ingame.init();
				}
			});
			// Loaded completes only after the binding is in place, so a test that waits on it can
			// connect without missing the check.
			Loaded.complete(null);
		}

		/**
		 * Before onLoaded, update does nothing.
		 */
		@Override public void update() { if (ingame != null) ingame.update(); }
		@Override public void setChat(String text) {
			Chat = text;
			if (ingame != null) ingame.setChat(text);
		}
		@Override public void onGameOver() { GameOver.complete(null); }
		/**
		 * Once GameOver is complete, later completions have no effect, so the first of game over,
		 * error or disconnect decides it.
		 */
		@Override public void onError(Throwable ex) { GameOver.completeExceptionally(ex); }
		@Override public void onDisconnectedTranslated(TextWithArguments reason, String translated) {
			// The untranslated text is kept, so tests don't depend on the language.
			Disconnects.add(reason.Text);
			GameOver.completeExceptionally(new AssertionError("Disconnected: " + translated));
		}
		// the window
		@Override public void onImportantLoaded() { }
		@Override public void onConnecting() { }
		@Override protected void setConnectTargetTranslated(String target) { }
		@Override public void repaint() { }
	}
}
