/*
 * End-of-game results screen. init gives ranks by points, puts one agent in each AgentLabel row in
 * rank order, and sets per-row delays. Each tick then moves every row that has started, sliding it
 * up into its slot and fading it in, until all rows are done. Each row draws its text into an
 * image once at init, and paintComponent draws that image with rising alpha. The chat, replay and
 * leave controls go through the client, and checkRestart re-enables replay whenever admin status
 * or the host's restart wish changes.
 */
package com.bellavio.secag.client.ui.screens;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MiscLINQ;
import com.bellavio.helpers.awt.MiscImg;
import com.bellavio.helpers.game.ITickable;
import com.bellavio.helpers.ui.awt.MiscAWT;
import com.bellavio.secag.Protocol;
import com.bellavio.secag.client.Agent;
import com.bellavio.secag.client.PlayerEntry;
import com.bellavio.secag.client.SecAgGameState;
import com.bellavio.secag.client.ui.CenterLabel;
import com.bellavio.secag.client.ui.ChatArea;
import com.bellavio.secag.client.ui.MediaLib;
import com.bellavio.secag.client.ui.MenuButton;
import com.bellavio.secag.client.ui.TextInput;
import com.bellavio.secag.client.ui.UserInterface;

import java.awt.Color;
import java.awt.Composite;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Manages whats displayed when the game ends.
 */
public class GameOverScreen extends Screen implements ITickable {

	private static final long		serialVersionUID	= 1L;

	/**
	 * Number of ticks each row takes to slide into place and fade in fully.
	 */
	private static final int		TICKS_FOR_MOVE		= 30;
	/**
	 * Total delay shared out over the agents. For example, 4 agents get 720/4 = 180 ticks each.
	 */
	private static final int		TIME_IN_TICKS		= 12 * 60;
	private static final Color		COLOR_POINTS		= new Color(110, 110, 0);
	private static final Color		COLOR_RANK			= new Color(0, 80, 0);

	private final SecAgGameState	gs;

	private final ChatArea			chatArea;
	private final TextInput			textChat;
	/**
	 * Fixed at seven rows. init and tick index rows by agent count, so the game may have at most
	 * seven agents.
	 */
	private final AgentLabel[]		agentLabels			= new AgentLabel[7];
	private final MenuButton		buttonReplay;
	private final MenuButton		buttonQuit;

	public GameOverScreen(UserInterface ui, SecAgGameState gamestate) {
		super(ui);
		this.gs = gamestate;

		for(int i = 0; i < agentLabels.length; i++) {
			agentLabels[i] = new AgentLabel(i);
		}

		this.chatArea = new ChatArea(10, 410, 350, 180);
		add(this.chatArea);

		CenterLabel labelThanks = new CenterLabel(this.localizer, "_UI_GameOver_Thanks", 370, 415, 415, 40);
		labelThanks.setForeground(Color.LIGHT_GRAY);
		add(labelThanks);

		CenterLabel labelThanks2 = new CenterLabel(this.localizer, "_UI_GameOver_ConceptBy", 370, 455, 415, 40);
		labelThanks2.setForeground(Color.LIGHT_GRAY);
		labelThanks2.setFont(MediaLib.fontLabelVerySmall);
		add(labelThanks2);

		this.textChat = new TextInput(370, 555, 415, 35, 50);
		this.textChat.addActionListener(evt -> {
			String text = this.textChat.getText();
			this.textChat.setText("");
			uif.getClient().chat(text, 0);
		});
		this.textChat.setFont(MediaLib.fontInputSmall);
		this.textChat.setBackground(Color.WHITE);
		this.textChat.setHorizontalAlignment(JTextField.LEFT);
		add(this.textChat);

		this.buttonReplay = new MenuButton(this.localizer, "_UI_GameOver_PlayAgain", 370, 500, 202, 40, () -> {
			uif.getClient().doAction(Protocol.ACTION_REPLAY);

			// A non-admin whose host already asked for a restart restarts locally at once and lets
			// the UI switch screens to match.
			if(!gs.IsAdmin.get() && gs.HostWantsRestart.get()) {
				gs.restart();
				uif.checkGameState(gs.GameInProgress.get());
			}
		});
		add(this.buttonReplay);
		
		// Since we can only restart if there is an admin there, we also need to disable the button then
		gamestate.HostWantsRestart.bind(x -> checkRestart());

		this.buttonQuit = new MenuButton(this.localizer, "_UI_GameOver_Leave", 583, 500, 202, 40, () -> {
			// Quit only through the client when fully connected. Otherwise the player is sent
			// straight to the main menu.
			if(uif.getClient().isFullyConnected()) {
				uif.getClient().quit();
			} else {
				// not connected, we have no player in the gs
				uif.setMainMenu();
			}
		});
		add(this.buttonQuit);

		gamestate.IsAdmin.bind(x -> checkRestart());
	}

	/**
	 * Registers the screen for ticking again, since ticking ends once tick reports that no row
	 * moved.
	 */
	public void onFadeDone() {
		uif.addTickable(this);
	}

	@Override
	public boolean tick() {
		boolean done = true;
		// Only rows that belong to agents are ticked. Rows past the agent count stay off the
		// panel.
		for(int i = 0; i < gs.agents.length; i++) {
			if(agentLabels[i].tick()) {
				done = false;
			}
		}

		revalidate();
		repaint();

		// Returns true while at least one row is still delayed or moving.
		return !done;
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		final Graphics2D g = (Graphics2D) graphics;
		MiscAWT.setAA(g);

		// The background is painted in paintComponent, which runs before the child rows paint, so
		// the rows appear on top of it.
		g.drawImage(MediaLib.background, 0, 0, null);
	}

	public void setChat(String text) {
		this.chatArea.setText(text);
		revalidate();
		repaint();
	}

	@Override
	public void init() {
		uif.addTickable(this);

		MediaLib.SoundGameOver.play();

		checkRestart();

		// calculate ranks, equal points share a rank
		List<Agent> agents = new ArrayList<>(Arrays.asList(gs.agents));
		// Sorts on negated points to get descending order. For example, points 10, 8, 8, 5 give
		// ranks 1, 2, 2, 4.
		agents.sort(Comparator.comparingInt(x -> -x.getRealPoints()));
		int lastRank = 1;
		for(int i = 0; i < gs.agents.length; i++) {
			Agent a = agents.get(i);

			// A tie keeps the previous rank. Otherwise the rank jumps to the position, so the rank
			// after a two-way tie skips one number.
			lastRank = i > 0 && (agents.get(i - 1).getRealPoints() == a.getRealPoints()) ? lastRank : (i + 1);
			a.setRank(lastRank);
		}

		int numAgents = gs.agents.length;
		// Integer division, so 7 agents get 720/7 = 102 ticks each.
		int timePerAgent = TIME_IN_TICKS / numAgents;
		for(int i = 0; i < this.agentLabels.length; i++) {
			// Every row is removed first so that a repeated init never adds a row twice.
			remove(this.agentLabels[i]);
			if(i < numAgents) {
				Agent a = agents.get(i);
				// The best agent (i = 0) waits the longest and the last place waits 0. With 4
				// agents the delays are 540, 360, 180 and 0, so the rows appear from last place up
				// to first.
				this.agentLabels[i].init(timePerAgent * (numAgents - i - 1), a);
				add(this.agentLabels[i]);
			}
		}
	}

	private class AgentLabel extends JPanel implements IDisposable {

		private static final long	serialVersionUID	= 1L;
		private static final int	EXPOSED_START		= 350;
		private static final int	EXPOSED_END			= 710;
		private static final int	EXPOSED_LENGTH		= EXPOSED_END - EXPOSED_START;

		/**
		 * nr is the row's slot index. visible counts movement ticks from 0 to TICKS_FOR_MOVE.
		 * counter is negative during the start delay and counts up to 0.
		 */
		private int					nr, visible, counter;
		private BufferedImage		prerendered;
		// size of each label
		private static final int	WIDTH				= 770;
		private static final int	HEIGHT				= 55;

		AgentLabel(int nr) {
			this.nr = nr;
			setOpaque(false);
		}

		public boolean tick() {
			if(visible == TICKS_FOR_MOVE)
				return false;

			if(counter < 0)
				counter++;
			else {
				visible++;
				// The offset argument (30 - visible)/60 goes from 29/60 down to 0. The row
				// therefore eases from as much as 120 pixels below its slot to 15 + nr*55.
				setBounds(15, 15 + nr * HEIGHT + (int) (120.0 * Misc.smootherstep((TICKS_FOR_MOVE - visible) / (TICKS_FOR_MOVE * 2.0))), WIDTH, HEIGHT);
			}

			return true;
		}

		@Override
		public void dispose() {
			// Frees the prerendered image's resources.
			if(prerendered != null) {
				prerendered.flush();
			}
		}

		public void init(int atTime, Agent a) {
			// Until the delay ends, the row sits at the origin, but visible is 0, so it paints
			// fully transparent.
			this.setBounds(0, 0, WIDTH, HEIGHT);

			// A player is null when no playing player controls this agent, and the row then shows
			// the anonymous text.
			final PlayerEntry player = MiscLINQ.firstOrDefault(gs.enumeratePlayingPlayers(), x -> x.getRealAgent() == a);

			counter = -atTime;
			visible = 0;
			setBackground(MiscAWT.setAlpha(a.Color.Background, 100));

			if(prerendered != null) {
				prerendered.flush();
			}
			// Any older image is flushed first, so repeated inits do not keep old buffers.
			prerendered = MiscImg.createCompatibleImage(WIDTH, HEIGHT);

			Graphics2D g = prerendered.createGraphics();

			MiscAWT.setAA(g);
			g.setFont(MediaLib.fontBigEnd);

			g.setColor(COLOR_RANK);
			MiscAWT.drawShadowedCenteredString(a.getRank() + ".", 0, 0, HEIGHT - 5, HEIGHT - 5, g);

			g.drawImage(a.Color.Image, 35, 5, null);

			g.setColor(Color.BLACK);
			if(player != null) {
				g.setColor(Color.BLACK);
				MiscAWT.drawVerticalCenteredString(player.getName(), 75, 0, HEIGHT - 5, g);
				if(player.isAI()) {
					g.drawImage(MediaLib.ai, 80 + g.getFontMetrics().stringWidth(player.getName()), 5, null);
				}
			} else {
				String anonymous = localizer.translate("_UI_GameOver_Anonymous");
				g.setColor(Color.BLACK);
				// Drawn twice, one pixel apart, in black and then dark gray to give a shadowed
				// look.
				MiscAWT.drawVerticalCenteredString(anonymous, 74, -1, HEIGHT - 5, g);
				g.setColor(Color.DARK_GRAY);
				MiscAWT.drawVerticalCenteredString(anonymous, 75, 0, HEIGHT - 5, g);
			}
			g.setColor(COLOR_POINTS);
			MiscAWT.drawShadowedCenteredString("" + a.getRealPoints(), 710, 0, HEIGHT - 5, HEIGHT - 5, g);

			// The exposure column is drawn only when the game uses secret papers.
			if(gs.useSecretPaper) {
				g.setFont(MediaLib.fontExposed);
				g.setColor(Color.BLACK);

				// Print out if agent was exposed by anyone as well as whether any of the points came from secrets
				final String[] exposers = a.getDiscoverers();
				final int uncovPoints = a.getUncoverPoints();
				if(exposers.length > 0) {
					if(uncovPoints > 0) {
						MiscAWT.drawCenteredString(localizer.translate("_UI_GameOver_Bonus", uncovPoints, localizer.translate("_UI_GameOver_ExposedBy")),
								EXPOSED_START, 0, EXPOSED_LENGTH, 16, g);
					} else
						MiscAWT.drawCenteredString(localizer.translate("_UI_GameOver_ExposedBy"), EXPOSED_START, 0, EXPOSED_LENGTH, 16, g);

					// each line starts with one name and gets further names appended as long as it fits into EXPOSED_LENGTH
					String line1 = exposers[0];
					String line2 = "";
					int atExp = 1;
					FontMetrics fm = g.getFontMetrics();
					for(; exposers.length > atExp; atExp++) {
						final String futureLine1 = line1 + ", " + exposers[atExp];
						final int len = fm.stringWidth(futureLine1);
						if(len > EXPOSED_LENGTH)
							break;
						line1 = futureLine1;
					}

					if(atExp < exposers.length) {
						// so we have a next line - append , to line1 as a sign its still there
						// also we now initialize line2
						line1 += ",";
						// The increment means the name just used is counted as consumed.
						line2 = exposers[atExp++];

						// Now we repeat above for line2
						for(; exposers.length > atExp; atExp++) {
							final String futureLine2 = line2 + ", " + exposers[atExp];
							final int len = fm.stringWidth(futureLine2);
							if(len > EXPOSED_LENGTH)
								break;
							line2 = futureLine2;
						}
					}

					// check if there are left names
					if(atExp < exposers.length)
						line2 += ", ...";

					// draw the lines
					MiscAWT.drawCenteredString(line1, EXPOSED_START, 18, EXPOSED_LENGTH, 16, g);
					MiscAWT.drawCenteredString(line2, EXPOSED_START, 32, EXPOSED_LENGTH, 16, g);
				} else if(uncovPoints > 0) {
					MiscAWT.drawCenteredString(localizer.translate("_UI_GameOver_Bonus", uncovPoints, localizer.translate("_UI_GameOver_Hidden", Agent.HIDDEN_BONUS)), EXPOSED_START, 0, EXPOSED_LENGTH,
							HEIGHT - 5, g);
				} else {
					MiscAWT.drawCenteredString(localizer.translate("_UI_GameOver_Hidden", Agent.HIDDEN_BONUS), EXPOSED_START, 0, EXPOSED_LENGTH, HEIGHT - 5, g);
				}
			}

			g.dispose();
		}

		@Override
		protected void paintComponent(final Graphics g) {
			final Graphics2D gr = (Graphics2D) g;
			MiscAWT.setAA(gr);

			// Alpha is visible/30, capped at 1. The old composite is saved so it can be restored
			// once the row is drawn.
			Composite c = MiscAWT.setAlpha(gr, Math.min(1, (float) visible / TICKS_FOR_MOVE));

			g.setColor(getBackground());
			// The fill is 5 pixels shorter than the row, which leaves a gap between rows.
			g.fillRoundRect(0, 0, WIDTH, HEIGHT - 5, HEIGHT - 5, HEIGHT - 5);

			g.drawImage(prerendered, 0, 0, null);

			gr.setComposite(c);
		}
	}

	public void checkRestart(){
		// Replay is enabled only while connected, and only if this player is admin or the host
		// already wants a restart.
		buttonReplay.setEnabled(gs.isConnected() && (gs.IsAdmin.get() || gs.HostWantsRestart.get()));
	}
}
