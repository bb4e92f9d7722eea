/*
 * Base panel for full-window screens, with absolute layout, a white background and no focus, that
 * caches the UI's localizer for subclasses.
 */
package com.bellavio.secag.client.ui.screens;

import com.bellavio.helpers.localizer.Localizer;
import com.bellavio.secag.client.ui.UserInterface;

import java.awt.Color;

import javax.swing.JPanel;

public class Screen extends JPanel {
	private static final long serialVersionUID = 1L;
	protected final UserInterface uif;
	protected final Localizer localizer;

	public Screen(UserInterface uif) {
		this.uif = uif;
		this.localizer = uif.getLocalizer();
		setFocusable(false);
		setLayout(null);
		setBounds(0, 0, UserInterface.APP_WIDTH, UserInterface.APP_HEIGHT);
		setBackground(Color.WHITE);
	}


	/**
	 * No-op lifecycle hooks that subclasses override.
	 */
	public void reset() {}
	public void init() {}


}
