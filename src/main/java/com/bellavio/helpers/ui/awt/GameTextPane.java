/*
 * Shows text in a pane that cannot be edited or focused and paints no background, at fixed bounds
 * over a base component. After setHorizontalCentered sets the flag, setText reapplies centre
 * alignment to each new content. paintComponent passes the Graphics to MiscAWT.setAA before normal
 * painting.
 */
package com.bellavio.helpers.ui.awt;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JTextPane;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Read-only, transparent text pane that wraps its text and paints it antialiased.
 */
public class GameTextPane extends JTextPane {

	private static final long serialVersionUID = 1L;
	private boolean centered;

	public GameTextPane(String text, Component base, int x, int y, int width, int height) {
		MiscAWT.doDefaults(this, base);
		MiscAWT.enableAA(this);
		setEditable(false);
		setFocusable(false);
		setOpaque(false);
		setBounds(x, y, width, height);
		// centered is still false during construction, so centring needs a later
		// setHorizontalCentered call.
		setText(text);
	}

	public void setHorizontalCentered() {
		centered = true;
		alignCenter();
	}

	/**
	 * New text keeps the centring.
	 */
	@Override
	public void setText(String text) {
		super.setText(text);
		if (centered)
			alignCenter();
	}

	private void alignCenter() {
		StyledDocument doc = getStyledDocument();
		SimpleAttributeSet center = new SimpleAttributeSet();
		StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
		// The range covers every paragraph, and replace=false merges the alignment into their
		// existing attributes.
		doc.setParagraphAttributes(0, doc.getLength(), center, false);
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		MiscAWT.setAA((Graphics2D) graphics);
		super.paintComponent(graphics);
	}
}
