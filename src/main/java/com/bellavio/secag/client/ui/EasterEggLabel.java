/*
 * A label that plays a short float-and-fade animation when clicked. The mouse handler registers it
 * with the ticker, tick advances a frame counter and repaints the window, and paintComponent
 * offsets and fades the text according to that counter.
 */
package com.bellavio.secag.client.ui;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.game.ITickable;
import com.bellavio.helpers.game.ITicking;
import com.bellavio.helpers.ui.awt.MiscAWT;

import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;

public class EasterEggLabel extends CenterLabel implements ITickable
{
	
	private static final long serialVersionUID = 1L;
	
	public EasterEggLabel(ITicking ticker)
	{
		super();
		Misc.notNull(ticker);
		addMouseListener(new MouseAdapter()
		{
			@Override public void mousePressed(MouseEvent e)
			{
				// The label registers only when it is idle; a click during an animation just sets
				// doShining, so one more run follows after the counter wraps to zero.
				if (!doShining && shining == 0)
					{ ticker.addTickable(EasterEggLabel.this); }
				doShining = true;
			}
		});
	}
	
	@Override public boolean tick()
	{
		if (shining == 0)
		{
			if (!doShining)	{ return false; }
			else				{ doShining = false; }
		}
		// shining runs from 1 to 29 and then wraps to 0; the next tick returns false unless
		// another click arrived in the meantime.
		shining = (shining + 1) % MAX_SHINING;
		MiscAWT.repaintWindow(this);
		return true;
	}
	
	@Override protected void paintComponent(Graphics graphics)
	{
		if (shining != 0)
		{
			Graphics2D g = (Graphics2D)graphics;
			// Example: at shining 15, progress is 0.5 and progressSin is 1, so the text sits 20
			// pixels away at -135 degrees (up and to the left) and is fully transparent.
			double progress = shining / (double)MAX_SHINING;
			double progressSin = Math.sin(Misc.smootherstep(progress) * Math.PI);
			double distance = 20 * progressSin;
			double rotation = -(Math.PI / 2) * (1 + progress);
			AffineTransform transform = g.getTransform();
			g.translate(Math.cos(rotation) * distance, Math.sin(rotation) * distance);
			Composite composite = MiscAWT.setAlpha(g, 1f - (float)progressSin);
			super.paintComponent(g);
			g.setComposite(composite);
			g.setTransform(transform);
		}
		else
			{ super.paintComponent(graphics); }
	}

	private static final int MAX_SHINING = 30;
	private int shining;
	private boolean doShining;

}
