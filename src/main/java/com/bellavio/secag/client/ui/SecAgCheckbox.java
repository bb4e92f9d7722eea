/*
 * A clickable panel that works as a checkbox. Each mouse press while the panel is enabled flips
 * the checked flag, plays a click, repaints and then calls every registered listener, so listeners
 * already see the new state. setBounds runs from the constructor and on every resize: it stores
 * the size, picks a random slice of a shared background image and builds the rounded mark shape.
 * paintComponent draws that slice, then the mark when checked, then a grey veil when disabled.
 */
package com.bellavio.secag.client.ui;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.ui.awt.MiscAWT;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class SecAgCheckbox extends JPanel
{
	private static final long serialVersionUID = 1L;
	private boolean checked;
	private ActionListener[] als;
	
	protected int imgX, imgY, imgW, imgH;
	
	private static final Color COLOR_DISABLED = new Color(127, 127, 127, 127);
	
	private Shape clip;
	
	public SecAgCheckbox(int x, int y, int width, int height, boolean startChecked)
	{
		setBounds(x, y, width, height);
		als = new ActionListener[0];
		setBorder(BorderFactory.createLoweredBevelBorder());
		setLayout(null);
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				if (isEnabled())
				{
					MediaLib.playClick();
					// The flag is flipped before doClick, so listeners that call isChecked read
					// the new value.
					checked = !checked;
					repaint();
					doClick(true);
				}
			}
		});
		checked = startChecked;
		setBackground(Color.WHITE);
	}

	@Override
	public void setBounds(int x, int y, int w, int h)
	{
		super.setBounds(x, y, w, h);
		imgW = w;
		imgH = h;
		// The random bound is 800 or 600 minus the component size, so each widget shows its own
		// slice of the same 800x600-sized image, and a new slice is picked on every bounds change.
		imgX = Misc.getRandomInt(800 - imgW);
		imgY = Misc.getRandomInt(600 - imgH);
		
		float qX = imgW / 4f;
		float qY = imgH / 4f;
		
		// The mark is the centred half of the box, with corner arcs one quarter of each side; for
		// 40x20, qX=10 and qY=5 give a 20x10 rectangle at (10,5) with 10x5 arcs.
		clip = new RoundRectangle2D.Float(qX, qY, qX * 2, qY * 2, qX, qY);
	}

	public boolean isChecked()
	{
		return checked;
	}

	public void setChecked(boolean checked)
	{
		this.checked = checked;
		repaint();
	}

	/**
	 * Copy-on-add: a new array one slot longer replaces the old one, and duplicates are kept, so a
	 * listener added twice is called twice.
	 */
	public void addActionListener(ActionListener al)
	{
		int iC = als.length;
		ActionListener[] temp = new ActionListener[iC + 1];
		for(int i = 0; i < iC; i++)
		{
			temp[i] = als[i];
		}
		
		temp[iC] = al;
		
		als = temp;
	}

	/**
	 * Fires the listeners without toggling the flag and with the "nosound" command.
	 */
	public void sendEvt()
	{
		doClick(false);
	}
	
	public void doClick(boolean sound)
	{
		int iC = als.length;
		for(int i = 0; i < iC; i++)
		{
			// Each listener gets its own event, whose command is "click3" for a click with sound
			// and "nosound" otherwise.
			als[i].actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, sound ? "click3" : "nosound"));
		}
	}

	@Override
	protected void paintComponent(Graphics graphics)
	{
		Graphics2D g = (Graphics2D) graphics;
		MiscAWT.setAA(g);
		g.drawImage(MediaLib.buttonBackground[3], 0, 0, imgW, imgH, imgX, imgY, imgX + imgW, imgY + imgH, null);	
		
		if (checked)
		{
			g.setColor(Color.BLACK);
			g.fill(clip);
		}

		// The veil is drawn last, so it dims both the image slice and the mark.
		if (!isEnabled())
		{
			g.setColor(COLOR_DISABLED);
			g.fillRect(0, 0, imgW, imgH);
		}
	}
}
