/*
 * An editor pane that calls MiscAWT.enableAA on itself when built and calls MiscAWT.setAA on each
 * Graphics before default painting.
 */
package com.bellavio.helpers.ui.awt;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JEditorPane;

public class AntialiasedEditorPane extends JEditorPane {
	private static final long serialVersionUID = 1L;

	public AntialiasedEditorPane(String type, String content) {
		super(type, content);
		MiscAWT.enableAA(this);
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		Graphics2D g = (Graphics2D) graphics;
		// Called before super paints, so these settings come before the default drawing.
		MiscAWT.setAA(g);
		super.paintComponent(g);
	}
}
