/*
 * Provides a text field with antialiased painting and an optional cap on its character count. The
 * cap is held in maxChars and applied inside the custom PlainDocument's insertString, so typing,
 * pasting and setText all pass through it. NO_LIMIT turns the check off. setMaxChars takes effect
 * at the next insertion and does not trim the existing text at once.
 */
package com.bellavio.helpers.ui.awt;

import com.bellavio.helpers.Misc;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class GameText extends JTextField {

	private static final long serialVersionUID = 1L;
	public static final int NO_LIMIT = -1;
	private int maxChars = NO_LIMIT;

	public GameText() {
		this("", null, null);
	}

	public GameText(int x, int y, int width, int height, String text, Font font, Component base) {
		this(text, font, base);
		setBounds(x, y, width, height);
	}

	public GameText(String text, Font font, Component base) {

		if (base != null) {
			MiscAWT.doDefaults(this, base);
		}

		if (font != null) {
			setFont(font);
		}
		MiscAWT.enableAA(this);
		setHorizontalAlignment(SwingConstants.LEFT);
		setBorder(BorderFactory.createLoweredBevelBorder());
		// The document is replaced before setText so that the initial text lands in the capped
		// document.
		setDocument(new PlainDocument () {
			private static final long serialVersionUID = 1L;

			/* (non-Javadoc)
			 * @see javax.swing.text.PlainDocument#insertString(int, java.lang.String, javax.swing.text.AttributeSet)
			 */
			@Override
			public void insertString(int offset, String str, AttributeSet attr) 
					throws BadLocationException {
				// Any value from 0 upward acts as a cap, and the check runs only when the
				// insertion would exceed it.
				if (maxChars > NO_LIMIT
						&& getLength() + str.length() > maxChars) {
					// Text already over the cap, as after maxChars is lowered, loses everything
					// past maxChars, and the new string is dropped.
					if (getLength() > maxChars) {
						remove(maxChars, getLength() - maxChars);
						str = "";
					} else {
						// Passes the remaining room to Misc.limitLength: with maxChars 5 and 3
						// characters present, inserting "abcd" gives a room of 2.
						str = Misc.limitLength (
								str, maxChars - getLength());
					}
				}
				super.insertString(offset, str, attr);
			}
		});
		setText(text);
	}

	/* (non-Javadoc)
	 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
	 */
	@Override
	protected void paintComponent(Graphics graphics) {
		Graphics2D g = (Graphics2D) graphics;
		MiscAWT.setAA(g);
		super.paintComponent(g);
	}

	public void setMaxChars(int maxChars) {
		this.maxChars = maxChars;
	}

	public int getMaxChars() {
		return this.maxChars;
	}
}
