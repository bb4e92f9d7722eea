/*
 * Shows where a connection was lost and why. A red title shows the text given to setTarget, a
 * centered text pane shows the text given to setReason, and a back button hands control to the
 * UI's backFromDCScreen. Both setters only replace text, so they can be called before or while the
 * screen is visible.
 */
package com.bellavio.secag.client.ui.screens;

import com.bellavio.helpers.ui.awt.GameTextPane;
import com.bellavio.helpers.ui.awt.MiscAWT;
import com.bellavio.helpers.ui.awt.Picture;
import com.bellavio.secag.client.ui.CenterLabel;
import com.bellavio.secag.client.ui.MediaLib;
import com.bellavio.secag.client.ui.MenuButton;
import com.bellavio.secag.client.ui.UserInterface;

import java.awt.Color;

import javax.swing.JLabel;

public class DisconnectedScreen extends Screen {

	private static final long	serialVersionUID	= 1L;

	private final JLabel		labelDcFrom;
	private final GameTextPane	labelDcReason;

	public DisconnectedScreen(UserInterface ui) {
		super(ui);

		Picture base = new Picture(MediaLib.background);
		base.setBounds(0, 0, UserInterface.APP_WIDTH, UserInterface.APP_HEIGHT);
		add(base);

		labelDcFrom = new CenterLabel(0, 75, 800, 75);
		// With HTML turned off, a target string that contains markup is shown as literal text.
		MiscAWT.disableHTML(labelDcFrom);
		labelDcFrom.setForeground(new Color(150, 0, 0));
		labelDcFrom.setFont(MediaLib.fontTitle);

		labelDcReason = new GameTextPane("", this, 10, 200, 780, 250);
		labelDcReason.setFont(MediaLib.fontTitle);
		// Centered, so a short reason sits in the middle of the pane.
		labelDcReason.setHorizontalCentered();

		MenuButton buttonBack = new MenuButton(localizer, "_UI_Disconnected_Back", 150, 500, 500, 50, () -> uif.backFromDCScreen());

		base.add(labelDcFrom);
		base.add(labelDcReason);
		base.add(buttonBack);
	}

	public void setTarget(String target) {
		labelDcFrom.setText(target);
	}

	public void setReason(String reason) {
		labelDcReason.setText(reason);
	}
}
