/*
 * A text field on GameText with centred black text, a 2-pixel black border and, unless turned off,
 * a random slice of the shared background image behind the text. Every constructor chains to the
 * (text, x, y, w, h) one. The other constructors add a character limit, a listener passed through
 * Misc.notNull, or both.
 */
package com.bellavio.secag.client.ui;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.ui.awt.GameText;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.SwingConstants;

public class TextInput extends GameText
{
	private static final long serialVersionUID = 1L;
	private int imgX, imgY, imgW, imgH;
	private boolean renderBG;

	public TextInput(String text, int x, int y, int w, int h)
	{
		super(text, MediaLib.fontInput, null);
		// The setBounds override uses only the image fields, so calling it before renderBG is set
		// works.
		setBounds(x, y, w, h);
		renderBG = true;
		setOpaque(false);
		setBorder(BorderFactory.createLineBorder(Color.BLACK, 2));
		setForeground(Color.BLACK);
		setBackground(Color.LIGHT_GRAY);
		setHorizontalAlignment(SwingConstants.CENTER);
	}

	public TextInput(String text, int x, int y, int w, int h, int maxChars)
	{
		this(text, x, y, w, h);
		setMaxChars(maxChars);
	}

	public TextInput(int x, int y, int w, int h, int maxChars)
	{
		// Chains through the no-text constructor, which starts with an empty string.
		this(x, y, w, h);
		setMaxChars(maxChars);
	}

	public TextInput(int x, int y, int w, int h)
	{
		this("", x, y, w, h);
	}

	public TextInput(int x, int y, int w, int h, ActionListener al)
	{
		this("", x, y, w, h);
		addActionListener(Misc.notNull(al));
	}

	public TextInput(String text, int x, int y, int w, int h, ActionListener al, int maxChars)
	{
		this(text, x, y, w, h, maxChars);
		addActionListener(Misc.notNull(al));
	}

	public void setRenderBG(boolean renderBG)
	{
		this.renderBG = renderBG;
	}

	@Override
	public void setBounds(int x, int y, int w, int h)
	{
		super.setBounds(x, y, w, h);
		imgW = w;
		imgH = h;
		// A new random slice is picked each time the bounds change.
		imgX = Misc.getRandomInt(800 - imgW);
		imgY = Misc.getRandomInt(600 - imgH);
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		// The image is drawn first so the superclass paints the text over it; with renderBG false
		// only the superclass painting is done.
		if (renderBG)
		{
			g.drawImage(MediaLib.buttonBackground[3], 0, 0, imgW, imgH, imgX, imgY, imgX + imgW, imgY + imgH, null);
		}
		super.paintComponent(g);
	}
}
