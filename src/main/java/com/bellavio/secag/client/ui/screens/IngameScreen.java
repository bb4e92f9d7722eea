package com.bellavio.secag.client.ui.screens;

import com.bellavio.helpers.HtmlEscape;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MiscLINQ;
import com.bellavio.helpers.localizer.LocalizedString;
import com.bellavio.helpers.ui.awt.MiscAWT;
import com.bellavio.secag.Protocol;
import com.bellavio.secag.Shared;
import com.bellavio.secag.TurnState;
import com.bellavio.secag.client.AgentColor;
import com.bellavio.secag.client.GameClient;
import com.bellavio.secag.client.PlayerEntry;
import com.bellavio.secag.client.SecAgGameState;
import com.bellavio.secag.client.ui.BGPanel;
import com.bellavio.secag.client.ui.CenterLabel;
import com.bellavio.secag.client.ui.ChatArea;
import com.bellavio.secag.client.ui.MediaLib;
import com.bellavio.secag.client.ui.MenuButton;
import com.bellavio.secag.client.ui.OwnAgentCard;
import com.bellavio.secag.client.ui.TextInput;
import com.bellavio.secag.client.ui.UserInterface;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The running game: the board (SecAgGameState.render) with the own agent card, the status line and
 * the actions of the player at turn on the right panel, and the player list (secret paper), the
 * stats log and the chat in the middle of the board.
 */
public class IngameScreen extends Screen {

	private static final long		serialVersionUID	= 1L;
	private static final Color		COLOR_TURN			= new Color(150, 0, 0);
	private static final int		MAX_STATS			= 50;
	private static final int		STATS_ROW			= 17;

	private final SecAgGameState	gs;

	private final OwnAgentCard		card;
	private final CenterLabel		labelStatus;
	private final LocalizedString	strStatus;
	private final MenuButton		buttonRoll;
	private final JPanel			panelSplit;
	private final MenuButton		buttonDone;
	private final MenuButton		buttonSubmit;
	/**
	 * There are seven rows at most; update hides those at or beyond maxPlayers and the empty ones.
	 * Seven rows of 19 px from y=4 fit the 140 px panel.
	 */
	private final PlayerRow[]		rows				= new PlayerRow[7];
	private final BGPanel			panelStats;
	private final ChatArea			chatArea;
	private final TextInput			textChat;

	private final List<StatsEntry>	stats				= new ArrayList<>();
	/**
	 * The array is empty until buildSplit in init sizes it to the agent count.
	 */
	private int[]					split				= new int[0];
	private JLabel[]				splitLabels			= new JLabel[0];
	private TurnState				lastState;
	/**
	 * Set when an action is sent; its button stays disabled until the server answers with a new
	 * state (updateStatus) or a complaint (plsFixThis).
	 */
	private boolean					waiting;

	private final ImageIcon			IconUp				= new ImageIcon(MediaLib.upndown[0]);
	private final ImageIcon			IconUpOmo			= new ImageIcon(MediaLib.upndown[1]);
	private final ImageIcon			IconDown			= new ImageIcon(MediaLib.upndown[2]);
	private final ImageIcon			IconDownOmo			= new ImageIcon(MediaLib.upndown[3]);

	public IngameScreen(UserInterface ui, SecAgGameState gamestate) {
		super(ui);
		this.gs = gamestate;
		gs.ingameScreen = this;
		GameClient client = uif.getClient();

//		own agent card above the score bars, which render draws from y=150 on
		this.card = new OwnAgentCard(ui);
		this.card.setBounds(600, 0, 200, 150);
		this.card.setOpaque(false);
		add(this.card);
		// A null agent clears the card.
		gs.OwnAgent.bind(a -> this.card.setAgent(a == null ? null : a.Color, false));

//		status line below the score bars
		this.labelStatus = new CenterLabel(602, 358, 196, 52);
		this.labelStatus.setFont(MediaLib.fontStatsBig);
		add(this.labelStatus);
		// The text is escaped before it goes into the HTML; the 140px body width makes long texts
		// wrap.
		this.strStatus = localizer.bind("", s -> this.labelStatus.setText("<html><body style='width:140px'><center>" + HtmlEscape.sanitizeForLabel(s) + "</center></body></html>"));

//		actions of the player at turn; only the one of the current state is visible
		this.buttonRoll = new MenuButton(localizer, "_UI_Ingame_Roll", 605, 415, 190, 45, () -> send(() -> client.doAction(Protocol.ACTION_ROLLTHEDICE)));
		this.buttonRoll.setFont(MediaLib.fontInputSmall);
		add(this.buttonRoll);

		this.panelSplit = new JPanel(null);
		this.panelSplit.setOpaque(false);
		this.panelSplit.setBounds(600, 415, 200, 60);
		add(this.panelSplit);

		// A copy is sent, so later arrow clicks or the reset in updateStatus cannot change the
		// array that was sent.
		this.buttonDone = new MenuButton(localizer, "_UI_Ingame_Done", 605, 480, 190, 40, () -> send(() -> client.doAction(Protocol.ACTION_TURNDONE, this.split.clone())));
		this.buttonDone.setFont(MediaLib.fontInputSmall);
		add(this.buttonDone);

		// It has the same bounds as the roll button and sits over the split panel; update shows at
		// most one of them.
		this.buttonSubmit = new MenuButton(localizer, "_UI_Ingame_Submit", 605, 415, 190, 45, () -> send(() -> client.doAction(Protocol.ACTION_SUBMITSECRETPAPER, getSecretPaper())));
		this.buttonSubmit.setFont(MediaLib.fontInputSmall);
		add(this.buttonSubmit);

		// Quit bypasses send, so waiting never disables it.
		MenuButton buttonQuit = new MenuButton(localizer, "_UI_Ingame_Quit", 605, 555, 190, 40, client::quit);
		buttonQuit.setFont(MediaLib.fontInputSmall);
		add(buttonQuit);

//		player list in the middle of the board; it also holds the secret paper
		BGPanel panelPlayers = new BGPanel(null);
		panelPlayers.setBounds(150, 150, 150, 140);
		panelPlayers.setBorder(BorderFactory.createLineBorder(Color.BLACK, 2));
		for(int i = 0; i < this.rows.length; i++) {
			this.rows[i] = new PlayerRow(i);
			panelPlayers.add(this.rows[i]);
		}
		add(panelPlayers);

//		stats log, newest entry at the bottom
		this.panelStats = new BGPanel() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				paintStats((Graphics2D) g, getHeight());
			}
		};
		this.panelStats.setBounds(302, 150, 148, 140);
		this.panelStats.setBorder(BorderFactory.createLineBorder(Color.BLACK, 2));
		add(this.panelStats);

//		chat
		this.chatArea = new ChatArea(150, 292, 300, 128);
		add(this.chatArea);

		this.textChat = new TextInput(150, 422, 300, 28, gs.getProtocol().getMaxChatLength());
		this.textChat.addActionListener(evt -> {
			String text = this.textChat.getText();
			this.textChat.setText("");
			client.chat(text, 0);
		});
		this.textChat.setFont(MediaLib.fontInputVerySmall);
		this.textChat.setBackground(Color.WHITE);
		this.textChat.setHorizontalAlignment(SwingConstants.LEFT);
		add(this.textChat);

//		placing the safe: a click on the board picks the house with the nearest spot
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Only a left click on the board counts, since the right panel starts at x=600. It
				// must also be the own turn in ChooseSafePos, with no action pending.
				if(e.getButton() != MouseEvent.BUTTON1 || e.getX() >= 600 || gs.turnState != TurnState.ChooseSafePos || !isMyTurn() || waiting)
					return;
				int house = getHouseAt(e.getPoint());
				// The server accepts only a house without agents and ignores anything else.
				if(MiscLINQ.any(gs.agents, x -> x.getHouse() == house))
					return;
				MediaLib.playClick();
				send(() -> client.doAction(Protocol.ACTION_PLACESAFE, house));
			}
		});
	}

	@Override
	public void init() {
		this.card.init();
		// lastState is synced here, so the first updateStatus neither resets the split nor replays
		// the secret paper sound.
		this.stats.clear();
		buildSplit();
		this.lastState = gs.turnState;
		this.waiting = false;
		update();
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		final Graphics2D g = (Graphics2D) graphics;
		MiscAWT.setAA(g);
		gs.render(g);
		// A new game fades in from black while SecAgGameState counts fadeIn down from 60 ticks.
		if(gs.fadeIn > 0) {
			// fadeIn 60 gives alpha 255 (opaque black), 30 gives 127, and 0 none.
			g.setColor(new Color(0, 0, 0, gs.fadeIn * 255 / 60));
			g.fillRect(0, 0, UserInterface.APP_WIDTH, UserInterface.APP_HEIGHT);
		}
	}

	public void setChat(String text) {
		this.chatArea.setText(text);
		revalidate();
		repaint();
	}

	/**
	 * Called on every turn state change and when the secret paper was accepted.
	 */
	public void updateStatus() {
		this.waiting = false;
		// The split reset and the sound happen once per state change. Repeated calls in the same
		// state, such as an accepted paper, keep them.
		if(gs.turnState != this.lastState) {
			this.lastState = gs.turnState;
			Arrays.fill(this.split, 0);
			if(this.lastState == TurnState.SubmitSecretPaper) {
				MediaLib.SoundSecretPaper.play();
				addStats(MediaLib.events[4], localizer.translate("_UI_Ingame_Stats_SecretPaper"), new int[0]);
			}
		}
		update();
	}

	/**
	 * The server refused the last action (a split not matching the agents, a secret paper it does
	 * not accept, or an action out of turn): the controls are enabled again to try once more.
	 */
	public void plsFixThis() {
		gs.addSystemMsg(SecAgGameState.MsgType.CLIENT_INFO, localizer.translate("_UI_Ingame_FixThis"));
		this.waiting = false;
		update();
	}

	public void update() {
		// UserInterface updates every screen; only the shown one (after init) is refreshed.
		if(getParent() == null)
			return;
		TurnState state = gs.turnState;
		boolean myTurn = isMyTurn();
		boolean paper = state == TurnState.SubmitSecretPaper && !gs.tipAccepted;
		// These are the moves not yet split: a die of 5 with a split of {2, 1} leaves 2.
		int left = gs.dice - Arrays.stream(this.split).sum();

		// Every status text gets the same arguments: the player at turn, the die and the moves
		// not yet split.
		String key = switch(state) {
			case RollTheDice -> myTurn ? "_UI_Ingame_Status_RollMe" : "_UI_Ingame_Status_Roll";
			case Turn -> myTurn ? "_UI_Ingame_Status_SplitMe" : "_UI_Ingame_Status_Split";
			case TurnWait -> "_UI_Ingame_Status_Move";
			case ChooseSafePos -> myTurn ? "_UI_Ingame_Status_SafeMe" : "_UI_Ingame_Status_Safe";
			case SafePlaced -> "_UI_Ingame_Status_SafePlaced";
			case SubmitSecretPaper -> paper ? "_UI_Ingame_Status_SecretPaper" : "_UI_Ingame_Status_SecretPaperDone";
			case GameOver -> null;
		};
		if(key == null)
			this.strStatus.set("");
		else
			this.strStatus.set(key, gs.tryGetPlayer(gs.playerTurn).getName(), gs.dice, left);

		this.buttonRoll.setVisible(myTurn && state == TurnState.RollTheDice);
		this.buttonRoll.setEnabled(!this.waiting);

		this.panelSplit.setVisible(myTurn && state == TurnState.Turn);
		// splitLabels and split always have the same length; buildSplit creates both.
		for(int i = 0; i < this.split.length; i++)
			this.splitLabels[i].setText(this.split[i] + "");
		this.buttonDone.setVisible(this.panelSplit.isVisible());
		// Done is enabled only when the whole die is split.
		this.buttonDone.setEnabled(!this.waiting && left == 0);

		this.buttonSubmit.setVisible(paper);
		// Submit is enabled only when every other occupied slot has a guess.
		this.buttonSubmit.setEnabled(!this.waiting && MiscLINQ.all(gs.enumeratePlayers(this::needsGuess), x -> x.getThinkIsAgent() >= 0));

		for(PlayerRow row : this.rows)
			row.update(paper);

		revalidate();
		repaint();
	}

	private boolean isMyTurn() {
		PlayerEntry me = gs.getMe();
		// Without an own entry it is never the own turn.
		return me != null && me.getNr() == gs.playerTurn;
	}

	private void send(Runnable action) {
		// waiting is set before the action so that the following update disables the buttons. It
		// stays set until updateStatus or plsFixThis.
		this.waiting = true;
		action.run();
		update();
	}

	/**
	 * This is the house owning the spot nearest to the click. Squared distances are enough for
	 * comparing, and on a tie the lower house wins. Without any spots it returns house 0.
	 */
	private static int getHouseAt(Point point) {
		int house = 0;
		double best = Double.MAX_VALUE;
		for(int h = 0; h < Shared.NUM_HOUSES; h++) {
			for(Point spot : MediaLib.mapCoords[h]) {
				double dist = spot.distanceSq(point);
				if(dist < best) {
					best = dist;
					house = h;
				}
			}
		}
		return house;
	}

//	splitting the die: one column per agent in its colour, with an up/down pair around the count
	private void buildSplit() {
		this.panelSplit.removeAll();
		int numAgents = gs.agents.length;
		this.split = new int[numAgents];
		this.splitLabels = new JLabel[numAgents];
		// With 4 agents w is 49, and the 47 px columns start at x = 2, 51, 100 and 149. The max
		// guards against dividing by zero when there are no agents.
		int w = 196 / Math.max(1, numAgents);
		for(int i = 0; i < numAgents; i++) {
			final int nr = i;
			AgentColor color = gs.agents[i].Color;
			JPanel column = new JPanel(null);
			column.setBackground(color.Background);
			column.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
			column.setBounds(2 + i * w, 0, w - 2, 60);

			JButton buttonUp = createArrow(true, () -> changeSplit(nr, 1));
			buttonUp.setBounds(1, 1, w - 4, 19);
			column.add(buttonUp);

			this.splitLabels[i] = new JLabel("0", SwingConstants.CENTER);
			this.splitLabels[i].setFont(MediaLib.fontStatsBig);
			this.splitLabels[i].setForeground(color.Foreground);
			this.splitLabels[i].setBounds(1, 20, w - 4, 20);
			column.add(this.splitLabels[i]);

			JButton buttonDown = createArrow(false, () -> changeSplit(nr, -1));
			buttonDown.setBounds(1, 40, w - 4, 19);
			column.add(buttonDown);

			this.panelSplit.add(column);
		}
	}

	private void changeSplit(int nr, int by) {
		// No agent goes below 0 and the sum never exceeds the die, so Done is possible exactly when
		// the whole die is split.
		if(this.split[nr] + by < 0 || Arrays.stream(this.split).sum() + by > gs.dice)
			return;
		this.split[nr] += by;
		update();
	}

	private JButton createArrow(boolean up, Runnable action) {
		JButton button = new JButton(up ? IconUp : IconDown);
		button.setRolloverIcon(up ? IconUpOmo : IconDownOmo);
		button.setPressedIcon(up ? IconUpOmo : IconDownOmo);
		button.setContentAreaFilled(false);
		button.setBorder(BorderFactory.createEmptyBorder());
		button.setFocusable(false);
		button.addActionListener(evt -> {
			MediaLib.playClick();
			action.run();
		});
		return button;
	}

//	secret paper
	private boolean needsGuess(PlayerEntry player) {
		return player.getNr() < gs.getMaxPlayers() && player.isOccupied() && !player.isMe();
	}

	/**
	 * Steps the player's guess to the next agent that is neither the own one nor guessed for
	 * another player, so the guesses stay distinct as the server demands.
	 */
	private void changeGuess(PlayerEntry player, int dir) {
		int numAgents = gs.agents.length;
		// The own agent must be set while guessing.
		int own = gs.OwnAgent.get().getNr();
		int agent = player.getThinkIsAgent();
		// Without a guess the start is just outside the range, so the first step lands on 0 going
		// up or numAgents - 1 going down.
		if(agent < 0)
			agent = dir > 0 ? -1 : numAgents;
		// It tries at most numAgents candidates; if all are taken, the guess stays unchanged.
		for(int i = 0; i < numAgents; i++) {
			agent = Misc.modNegToPos(agent + dir, numAgents);
			final int candidate = agent;
			if(candidate != own && !MiscLINQ.any(gs.enumeratePlayers(this::needsGuess), x -> x != player && x.getThinkIsAgent() == candidate)) {
				player.setThinkIsAgent(candidate);
				break;
			}
		}
		update();
	}

	/**
	 * One entry per slot up to maxPlayers: the guessed agent number; -1 for the own and empty slots,
	 * which the server sets to -1 itself.
	 */
	private int[] getSecretPaper() {
		int[] paper = new int[gs.getMaxPlayers()];
		for(int i = 0; i < paper.length; i++) {
			PlayerEntry player = gs.tryGetPlayer(i);
			// Own, empty and out-of-range slots send -1.
			paper[i] = needsGuess(player) ? player.getThinkIsAgent() : -1;
		}
		return paper;
	}

	private class PlayerRow extends JPanel {
		private static final long	serialVersionUID	= 1L;

		private final int			nr;
		private final JLabel		labelAgent			= new JLabel("?", SwingConstants.CENTER);
		private final JLabel		labelName			= new JLabel();
		private final JButton		buttonUp;
		private final JButton		buttonDown;

		PlayerRow(int nr) {
			super(null);
			this.nr = nr;
			setOpaque(false);
			setBounds(4, 4 + nr * 19, 142, 19);

			this.labelAgent.setOpaque(true);
			this.labelAgent.setFont(MediaLib.fontIngameFS);
			this.labelAgent.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
			this.labelAgent.setBounds(0, 2, 15, 15);
			add(this.labelAgent);

			MiscAWT.disableHTML(this.labelName);
			this.labelName.setFont(MediaLib.fontPlayerList);
			this.labelName.setBounds(19, 0, 87, 19);
			add(this.labelName);

			this.buttonUp = createArrow(true, () -> changeGuess(gs.tryGetPlayer(nr), 1));
			this.buttonUp.setBounds(106, 1, 18, 17);
			add(this.buttonUp);
			this.buttonDown = createArrow(false, () -> changeGuess(gs.tryGetPlayer(nr), -1));
			this.buttonDown.setBounds(124, 1, 18, 17);
			add(this.buttonDown);
		}

		/**
		 * While choosing, the swatch shows the chosen agent; afterwards the one the server
		 * accepted (S_TipAccepted sends 255 for the own and empty slots).
		 */
		void update(boolean paper) {
			PlayerEntry player = gs.tryGetPlayer(this.nr);
			setVisible(this.nr < gs.getMaxPlayers() && player.isOccupied());
			this.labelName.setText(player.getName());
			this.labelName.setForeground(this.nr == gs.playerTurn ? COLOR_TURN : Color.BLACK);

			int agent = paper ? player.getThinkIsAgent() : player.getLockedThinkIsAgent();
			// Anything outside the agent range, such as -1 or 255, shows "?" instead of indexing
			// out of bounds.
			boolean known = agent >= 0 && agent < gs.agents.length;
			boolean guess = paper && needsGuess(player);
			// The own agent never gets a swatch; another player's shows while guessing or once
			// accepted.
			this.labelAgent.setVisible(guess || known && !player.isMe());
			this.labelAgent.setBackground(known ? gs.agents[agent].Color.Background : Color.WHITE);
			this.labelAgent.setText(known ? "" : "?");
			this.buttonUp.setVisible(guess);
			this.buttonDown.setVisible(guess);
		}
	}

//	stats log
	public void addStatsSafe(int safePos, int[] oldPoints, int[] newPoints) {
		int[] gained = new int[newPoints.length];
		// oldPoints must be at least as long as newPoints.
		for(int i = 0; i < gained.length; i++)
			gained[i] = newPoints[i] - oldPoints[i];
		addStats(MediaLib.events[1], localizer.translate("_UI_Ingame_Stats_Safe"), gained);
	}

	public void addStatsMoved(int player, int[] moves) {
		addStats(MediaLib.events[0], gs.tryGetPlayer(player).getName(), moves);
	}

	public void addStatsSlot(String msg, boolean joined) {
		addStats(MediaLib.events[joined ? 2 : 3], msg, new int[0]);
	}

	private void addStats(BufferedImage icon, String text, int[] values) {
		// Beyond MAX_STATS the oldest entries are dropped.
		while(this.stats.size() >= MAX_STATS)
			this.stats.remove(0);
		// The colours are copied per entry, so a later change of agents does not recolour old
		// rows.
		this.stats.add(new StatsEntry(icon, text, values, Stream.of(gs.agents).map(x -> x.Color).toArray(AgentColor[]::new)));
		this.panelStats.repaint();
	}

	/**
	 * Each row: the event icon, the text, then one chip per agent in its colour with its value
	 * (moves or points gained), agents with 0 left out.
	 */
	private void paintStats(Graphics2D g, int height) {
		MiscAWT.setAA(g);
		// The newest entry is at the bottom. Each older one is 17 px higher until the top is
		// reached: at height 140 the rows start at y = 119, 102, and so on.
		int y = height - 4 - STATS_ROW;
		for(int i = this.stats.size() - 1; i >= 0 && y >= 2; i--, y -= STATS_ROW) {
			StatsEntry entry = this.stats.get(i);
			g.drawImage(entry.Icon, 4, y, null);
			g.setFont(MediaLib.fontStats);
			g.setColor(Color.BLACK);
			MiscAWT.drawVerticalCenteredString(entry.Text, 22, y, 16, g);
			int x = 25 + g.getFontMetrics().stringWidth(entry.Text);
			g.setFont(MediaLib.fontStatsBig);
			// Values are indexed by agent, like Colors, so they must not outnumber the agents at
			// the time the entry was added.
			for(int a = 0; a < entry.Values.length; a++) {
				if(entry.Values[a] == 0)
					continue;
				String value = entry.Values[a] + "";
				int w = g.getFontMetrics().stringWidth(value) + 4;
				g.setColor(entry.Colors[a].Background);
				g.fillRect(x, y + 1, w, 14);
				g.setColor(entry.Colors[a].Foreground);
				MiscAWT.drawCenteredString(value, x, y + 1, w, 14, g);
				x += w + 1;
			}
		}
	}

	private static class StatsEntry {
		final BufferedImage	Icon;
		final String		Text;
		final int[]			Values;
		final AgentColor[]	Colors;

		StatsEntry(BufferedImage icon, String text, int[] values, AgentColor[] colors) {
			Icon = icon;
			Text = text;
			Values = values;
			Colors = colors;
		}
	}
}
