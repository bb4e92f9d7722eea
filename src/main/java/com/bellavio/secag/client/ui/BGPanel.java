/*
 * Draws a panel-sized patch of buttonBackground[3] as the background, taken from a random offset
 * that is chosen again on every setBounds call.
 */
package com.bellavio.secag.client.ui;

import com.bellavio.helpers.Misc;

import java.awt.Graphics;
import java.awt.LayoutManager;

import javax.swing.JPanel;

public class BGPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	protected int imgX, imgY, imgW, imgH;
	
	// Constructors
	public BGPanel()							{ super(); }
	public BGPanel(LayoutManager lm)	{ super(lm); }
	
	@Override
	public void setBounds(int x, int y, int w, int h)
	{
		super.setBounds(x, y, w, h);
		imgW = w; imgH = h;
		// The bound shrinks as the size grows, so a 300-wide panel gets an offset bound of 500 and
		// its patch stays within 800 pixels.
		imgX = Misc.getRandomInt(800 - imgW);
		imgY = Misc.getRandomInt(600 - imgH);
	}
	@Override
	protected void paintComponent(Graphics g)
	{
		g.drawImage(MediaLib.buttonBackground[3], 0, 0, imgW, imgH, imgX, imgY, imgX + imgW, imgY + imgH, null);
	}
}
