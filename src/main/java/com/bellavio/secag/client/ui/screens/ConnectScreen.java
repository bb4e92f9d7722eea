/*
 * Shows progress while the client connects: a title label with the target passed to setTarget, a
 * state label that follows the UI's translated connection step, and an abort button. Both the
 * button and the Escape key lead to abort, which asks the client to cancel the connect. The Escape
 * handler only gets key events while this panel has keyboard focus, which init requests each time
 * the screen is shown.
 */
package com.bellavio.secag.client.ui.screens;

import com.bellavio.helpers.ui.awt.MiscAWT;
import com.bellavio.helpers.ui.awt.Picture;
import com.bellavio.secag.client.ui.CenterLabel;
import com.bellavio.secag.client.ui.MediaLib;
import com.bellavio.secag.client.ui.MenuButton;
import com.bellavio.secag.client.ui.UserInterface;

import java.awt.Color;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;

public class ConnectScreen extends Screen {

	private static final long serialVersionUID = 1L;

	private final JLabel labelConnectTo;

	public ConnectScreen(UserInterface ui) {
		super(ui);

		this.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					MediaLib.playClick();
					abort();
				}
			}
		});
		// Without this the panel cannot take focus, so the Escape listener added above would never
		// fire.
		this.setFocusable(true);

		Picture base = new Picture(MediaLib.background);
		base.setBounds(0, 0, UserInterface.APP_WIDTH, UserInterface.APP_HEIGHT);
		add(base);

		labelConnectTo = new CenterLabel(0, 125, 800, 100);
		MiscAWT.disableHTML(labelConnectTo);
		labelConnectTo.setForeground(new Color(150, 150, 0));
		labelConnectTo.setFont(MediaLib.fontTitle);

		JLabel labelConnectState = new CenterLabel(0, 250, 800, 100);
		MiscAWT.disableHTML(labelConnectState);
		labelConnectState.setFont(MediaLib.fontTitle);

		MenuButton buttonAbort = new MenuButton(localizer, "_UI_Connect_Abort", 150, 450, 500, 50, this::abort);

		base.add(labelConnectTo);
		base.add(labelConnectState);
		base.add(buttonAbort);

		// The binding rewrites the state label whenever the connection step changes, so the label
		// needs no field and nothing else sets its text.
		ui.connectionStepTranslated().bind(labelConnectState::setText);
	}

	/**
	 * Aborts the connect
	 */
	private void abort() {
		uif.getClient().abortConnect();
	}

	@Override
	public void init() {
		super.init();
		// Focus is requested on every init because another screen may have held it since this one
		// was last shown.
		this.requestFocusInWindow();
	}

	public void setTarget(String target) {
		labelConnectTo.setText(target);
	}

}
