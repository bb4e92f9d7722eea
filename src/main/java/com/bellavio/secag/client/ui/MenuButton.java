/*
 * A game button painted with a random, button-sized patch of the button background sheet. It picks
 * the normal, pressed or disabled variant from its state and may draw an image on top. The base
 * constructor plays the click sound on each action while PlayClick is set; the other constructors
 * add bounds, text, a localized text binding or an action on top of it.
 */
package com.bellavio.secag.client.ui;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.localizer.ILocalizer;
import com.bellavio.helpers.localizer.Localizer;
import com.bellavio.helpers.ui.awt.GameButton;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.border.BevelBorder;

public class MenuButton extends GameButton
{
	private static final long serialVersionUID = 1L;
	
	// Constructor
	public MenuButton()
	{
		super();
		setForeground(Color.BLACK);
		setBackground(Color.LIGHT_GRAY);
		setFont(MediaLib.fontButton);
		borderUp   			= BorderFactory.createBevelBorder(BevelBorder.RAISED, Color.GRAY, Color.DARK_GRAY);
		borderDown 			= BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.GRAY, Color.DARK_GRAY);
		setState();
		// The sound is attached in the base constructor, so every overload gets it alongside any
		// listener it adds.
		addActionListener(evt ->
		{
			if (PlayClick)
				MediaLib.playClick();
		});
	}
	
	public MenuButton(String text, int x, int y, int w, int h)
	{
		this();
		setText(text);
		setBounds(x, y, w, h);
	}
	
	public MenuButton(ILocalizer translator, String text, int x, int y, int w, int h)
	{
		this(text, x, y, w, h);
		translator.bind(text, this::setText);
	}
	
	public MenuButton(String text, int x, int y, int w, int h, ActionListener al)
	{
		this(text, x, y, w, h);
		addActionListener(al);
	}
	
	public MenuButton(String text, int x, int y, int w, int h, Runnable al)
	{
		this(text, x, y, w, h);
		addActionListener((evt) -> al.run());
	}
	
	public MenuButton(ILocalizer translator, String text, int x, int y, int w, int h, ActionListener al)
	{
		this(translator, text, x, y, w, h);
		addActionListener(al);
	}
	
	public MenuButton(Localizer localizer, String text, int x, int y, int w, int h, Runnable al)
	{
		this(text, x, y, w, h);
		localizer.bind(text, this::setText);
		addActionListener((evt) -> al.run());
	}
	
	/**
	 * Read on every action, so switching it off silences later clicks without rebuilding the
	 * button.
	 */
	public boolean PlayClick = true;
	
	// Source rectangle within the background image
	private int imgX, imgY, imgW, imgH;
	
	/**
	 * Uses the same offset scheme as BGPanel; the private imgX to imgH fields here hide the
	 * superclass fields of the same names, which paintComponent reaches through super.
	 */
	@Override
	public void setBounds(int x, int y, int width, int height)
	{
		super.setBounds(x, y, width, height);
		imgW = width; imgH = height;
		imgX = Misc.getRandomInt(800 - imgW);
		imgY = Misc.getRandomInt(600 - imgH);
	}
	
	@Override
	protected void paintComponent(Graphics g)
	{
		// A disabled button always shows variant 2; an enabled one shows variant 1 only while
		// pressed with the pointer inside, so dragging out of a held button shows variant 0 again.
		g.drawImage(MediaLib.buttonBackground[!isEnabled() ? 2 : (isClicked && isInButton) ? 1 : 0], 0, 0, imgW, imgH, imgX, imgY, imgX + imgW, imgY + imgH, null);
		if (_img != null)
		{
			// These are the superclass's image rectangle, not the background offsets; when the
			// button is disabled, a colorImageDisabled fill covers the image.
			g.drawImage(_img, super.imgX, super.imgY, null);
			if (!isEnabled())
			{
				g.setColor(colorImageDisabled);
				g.fillRect(super.imgX, super.imgY, super.imgW, super.imgH);
			}
		}
	}
}
