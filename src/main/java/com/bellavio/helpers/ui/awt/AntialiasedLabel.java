/*
 * A JLabel whose paintComponent only delegates to JLabel; GameButton and GameSpinner create it as
 * their default label.
 */
package com.bellavio.helpers.ui.awt;

import java.awt.Graphics;

import javax.swing.JLabel;

public class AntialiasedLabel extends JLabel {
	private static final long serialVersionUID = 1L;

	/* (non-Javadoc)
	 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
	 */
	@Override
	protected void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
	}
}
