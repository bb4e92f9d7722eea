/*
 * A spinner on GameSpinner that uses MenuButton for both arrows and paints a random slice of the
 * shared background image, picked again whenever its bounds change.
 */
package com.bellavio.secag.client.ui;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.ui.awt.GameButton;
import com.bellavio.helpers.ui.awt.GameSpinner;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public class SecAgSpinner<T> extends GameSpinner<T>
{
	private static final long serialVersionUID = 1L;
	private static final Border BORDER = BorderFactory.createLineBorder(Color.BLACK, 2);
	protected int imgX, imgY, imgW, imgH;

	public SecAgSpinner(int x, int y, int width, int height, T[] choices, int choiceNr)
	{
		super(x, y, width, height, choices, MediaLib.fontInput, choiceNr);
		setBorder(BORDER);
		setBackground(null);
	}
	
	@Override
	protected GameButton createButton(boolean left)
	{
		// The left flag is ignored, so both arrow buttons are the same type.
		return new MenuButton();
	}
	
	@Override
	public void setBounds(int x, int y, int w, int h)
	{
		super.setBounds(x, y, w, h);
		imgW = w;
		imgH = h;
		imgX = Misc.getRandomInt(800 - imgW);
		imgY = Misc.getRandomInt(600 - imgH);
	}
	
	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		// The slice is drawn after the superclass painting and covers it. Child components such as
		// the arrow buttons are painted later by Swing and stay on top.
		g.drawImage(MediaLib.buttonBackground[3], 0, 0, imgW, imgH, imgX, imgY, imgX + imgW, imgY + imgH, null);
	}
}
