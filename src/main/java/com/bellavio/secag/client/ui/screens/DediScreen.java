/*
 * Console panel for a dedicated server. It holds an address field, a plain-text chat log, a
 * command field whose lines go to the server's dedicated input, and an HTML pane listing server
 * state and player slots. init fills the address, starts an async external IP lookup, and
 * schedules a repeating dispatcher job that feeds server.getDedicatedInfo into setDediInfo; reset
 * cancels both handles. Where the system tray is supported, the Tray button disposes the top-level
 * frame and shows a tray icon, and clicking the icon shows the frame again, with minimized
 * tracking which state holds.
 */
package com.bellavio.secag.client.ui.screens;

import com.bellavio.helpers.HtmlEscape;
import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.Log;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.async.dispatcher.Dispatcher;
import com.bellavio.helpers.ui.awt.MiscAWT;
import com.bellavio.helpers.web.ExternalIP;
import com.bellavio.ioengine.app.server.DedicatedInfo;
import com.bellavio.ioengine.game.server.GameDedicatedInfo;
import com.bellavio.secag.client.ui.MediaLib;
import com.bellavio.secag.client.ui.UserInterface;
import com.bellavio.secag.server.GameServer;
import com.bellavio.secag.server.SecAgDedicatedInfo;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class DediScreen extends Screen {

	private static final long		serialVersionUID		= 1L;
	private final JTextField		textDedi;
	private final JTextField		textDediIP;
	private final JEditorPane		dediChat;
	private final JEditorPane		dediPlayers;
	private final TrayIcon			trayIcon;

	private final GameServer		server;

	/**
	 * Set only when the Tray button succeeds. The icon is put in the tray only by that handler, so
	 * the icon's click handler never runs before this is assigned.
	 */
	private JFrame					window;
	/**
	 * Non-null only while the lookup is pending, because its callback clears it. reset therefore
	 * cancels only a lookup that is still running.
	 */
	private Task<String>			extIPGetter;
	/**
	 * Disposing this handle stops the repeating poll that init starts.
	 */
	private IDisposable				serverInfoGetterCancel;

	private boolean	minimized	= false;

	public DediScreen(UserInterface ui) {
		super(ui);
		server = ui.getGame().getServer();

		this.textDediIP = new JTextField();
		this.textDediIP.setBackground(Color.WHITE);
		this.textDediIP.setEditable(false);
		this.textDediIP.setFont(MediaLib.fontInput);
		this.textDediIP.setBounds(500, 70, 280, 30);
		this.textDediIP.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		add(this.textDediIP);

		dediPlayers = new JEditorPane("text/html", "");
		dediPlayers.setEditable(false);
		dediPlayers.setFont(MediaLib.fontLabel);
		dediPlayers.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		JScrollPane dediPlayersScroller = new JScrollPane(dediPlayers);
		dediPlayersScroller.setBounds(10, 150, 780, 440);
		add(dediPlayersScroller);

		JButton buttonClose = new JButton("Close server");
		buttonClose.setFont(MediaLib.fontInputSmall);
		buttonClose.setOpaque(false);
		buttonClose.setBounds(595, 15, 185, 40);
		// The server is stopped before the UI leaves this screen.
		buttonClose.addActionListener(evt -> {
			server.stop();
			uif.setMainMenu();
		});
		add(buttonClose);

		JButton buttonTray = new JButton("Tray");
		buttonTray.setFont(MediaLib.fontInputSmall);
		buttonTray.setOpaque(false);
		buttonTray.setBounds(500, 15, 80, 40);
		add(buttonTray);

		this.textDedi = new JTextField();
		this.textDedi.setBounds(500, 110, 280, 30);
		this.textDedi.setText("");
		this.textDedi.setFont(MediaLib.fontInput);
		// Enter sends the whole line to the server and then clears the field for the next command.
		this.textDedi.addActionListener(evt -> {
			server.onDedicatedInput(this.textDedi.getText());
			this.textDedi.setText("");
		});
		add(this.textDedi);

		this.dediChat = new JEditorPane("text/plain", "");
		this.dediChat.setEditable(false);
		this.dediChat.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		JScrollPane dediChatScroller = new JScrollPane(this.dediChat);
		dediChatScroller.setBounds(10, 10, 480, 130);
		add(dediChatScroller);

		// Every final field except trayIcon is already assigned at this point, so the early return
		// only skips the tray setup. trayIcon stays null, and setDediInfo checks for that before
		// setting a tooltip.
		if(!SystemTray.isSupported()) {
			trayIcon = null;
			buttonTray.setEnabled(false);
			return;
		}
		SystemTray tray = SystemTray.getSystemTray();
		trayIcon = new TrayIcon(MediaLib.icon);
		trayIcon.setImageAutoSize(true);
		trayIcon.addActionListener(evt -> {
			// The icon is removed before the frame reappears, so it is shown in only one place at
			// a time.
			tray.remove(trayIcon);
			window.setVisible(true);
			minimized = false;
		});
		buttonTray.addActionListener(evt -> {
			try {
				tray.add(trayIcon);
			} catch(AWTException ex) {
				Log.UI.errorShort("TrayIcon could not be added", ex);
				return;
			}
			minimized = true;
			// The frame is looked up at click time. dispose hides it, and the icon's
			// setVisible(true) shows it again.
			window = (JFrame) this.getTopLevelAncestor();
			window.dispose();
		});
	}

	@Override
	public void reset() {
		super.reset();

		// Cancelled so that its callback does not write into a screen that has been reset.
		if(extIPGetter != null) {
			extIPGetter.cancel();
			extIPGetter = null;
		}

		if(serverInfoGetterCancel != null) {
			serverInfoGetterCancel.dispose();
			serverInfoGetterCancel = null;
		}
	}

	public void setDediInfo(SecAgDedicatedInfo info) {
		// Null info shows a placeholder and leaves the tray tooltip as it was.
		if(info == null) {
			dediPlayers.setText("server offline?!");
			return;
		}

		StringBuilder text = new StringBuilder();
		// The pane renders HTML, so the server name and the player fields are passed through
		// HtmlEscape before they are inserted.
		text.append("<html><body><h2>Server name: <u><i>").append(HtmlEscape.sanitizeForLabel(info.serverName)).append("</i></u></h2><h3>Players: ").append(info.connectedClients).append(" / ").append(info.maxClients).append(" (+").append(info.numAIs)
				.append(" AI) - Total: ").append(DedicatedInfo.time2String(info.time_running)).append(" - Current game: ").append(DedicatedInfo.time2String(info.time_sessionRunning)).append("</h3>");
		if(info.noNetwork)
			text.append("<h3><font color=\"#FF0000\">NETWORK COULD NOT BE STARTED, PORT PROBABLY ALREADY IN USE!</font></h3>");
		text.append("In progress: <b>").append(info.inProgress ? "yes" : "no").append("</b> | ").append("Open game: <b>").append(info.open ? "yes" : "no").append("</b> | ").append("Limit: <b>").append(info.limit);
		if(info.useSecretPaper)
			text.append(" (").append(info.secretPaperLimit).append(")");
		if(info.inProgress)
			text.append(" / ").append(info.maxScore);
		text.append("</b><br>").append("State - Name - IP - Ping - Admin - Version<br>");
		// Each slot gets one row with its index, and an empty slot shows "-". For example, "2: rdy
		// - Bob - local - 12 - false - v" is a greeted local player.
		int iC = info.clients.length;
		for(int i = 0; i < iC; i++) {
			final GameDedicatedInfo.GameClientSlot p = (GameDedicatedInfo.GameClientSlot) info.clients[i];
			text.append(i + ": ");
			if(p != null) {
				// An ungreeted slot shows "w4g". A slot without a name shows only this state.
				text.append(p.greeted ? "rdy" : "w4g");
				if(p.name != null)
					text.append(" - ").append(HtmlEscape.sanitizeForLabel(p.name)).append(" - ").append(p.ip == null ? "local" : HtmlEscape.sanitizeForLabel(p.ip)).append(" - ").append(p.ping).append(" - ").append(p.admin).append(" - ")
							.append(HtmlEscape.sanitizeForLabel(p.version));
			} else
				text.append("-");
			text.append("<br>");
		}
		text.append("</body></html>");
		this.dediPlayers.setText(text.toString());

		// The tooltip is plain text, so it uses newlines rather than markup.
		if(trayIcon != null)
			trayIcon.setToolTip(new StringBuilder("Secret Agents ").append(uif.getGame().getVersion()).append(" Dedicated Server").append("\nTotal: ").append(DedicatedInfo.time2String(info.time_running)).append("\n")
					.append("Current game: ").append(DedicatedInfo.time2String(info.time_sessionRunning)).append("\n").append(info.connectedClients).append(" / ").append(info.maxClients).toString());
	}

	/**
	 * Adds a chat msg to the dedi screen
	 */
	public void addChatMsg(String msg) {
		// Appends by rebuilding the whole text. Because init clears the pane first, the log opens
		// with an empty line.
		this.dediChat.setText(new StringBuilder(String.valueOf(this.dediChat.getText())).append("\n").append(msg).toString());
		MiscAWT.scrollDownContent(this.dediChat);
	}

	public void init(String ip, int port) {
		// Shows the address as host:port, for example "localhost" and 4000 become
		// "localhost:4000".
		textDediIP.setText(new StringBuilder(String.valueOf(ip)).append(":").append(port).toString());

		this.dediChat.setText("");
		addChatMsg("Looking for best external IP...");
		extIPGetter = ExternalIP.getAsync(true);
		// The callback clears the handle before logging, which marks the lookup as done for reset.
		extIPGetter.await((Consumer<String>) (ipFound) -> {
			extIPGetter = null;
			addChatMsg(new StringBuilder("Best external IP found: ").append(ipFound).toString());
		});

		// Polls the server on the current thread's dispatcher, with 1.0 as the repeat interval,
		// and redraws the player pane each time.
		serverInfoGetterCancel = Dispatcher.getForCurrentThread().repeat(1.0, () -> {
			setDediInfo((SecAgDedicatedInfo) server.getDedicatedInfo());
		});
	}

	/**
	 * Is the window currently minimized
	 */
	public boolean isMinimized() {
		// True from a successful tray minimize until the tray icon is clicked.
		return minimized;
	}
}
