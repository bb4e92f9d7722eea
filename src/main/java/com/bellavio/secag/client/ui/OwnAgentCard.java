/*
 * A card that flips between a localized hint and the player's own agent image. A click toggles
 * ShouldShow and registers the card with the interface's ticker. Each tick moves _progress one
 * step toward 0 or TURNAROUND_SPEED and repaints the parent, and paintComponent turns _progress
 * into a shrink and rotation that swaps sides halfway. setAgent and init set the state directly,
 * without animating.
 */
package com.bellavio.secag.client.ui;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.binding.BoolObservable;
import com.bellavio.helpers.binding.MyBoolObservable;
import com.bellavio.helpers.game.ITickable;
import com.bellavio.helpers.ui.awt.MiscAWT;
import com.bellavio.secag.client.AgentColor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class OwnAgentCard extends JPanel implements ITickable
{
	
	private static final long serialVersionUID = 1L;
	/**
	 * Ticks per full flip: _progress runs from 0, showing the hint, up to this value, showing the
	 * agent image.
	 */
	private static final int TURNAROUND_SPEED = 50;
	
	/**
	 * Read-only view of the state; changes go through setShouldShow, which also starts the
	 * ticking.
	 */
	public final BoolObservable ShouldShow;
	
	public OwnAgentCard(UserInterface ui)
	{
		super(new BorderLayout());
		uif = ui;
		// The hint may span several lines, and paintComponent reads text.length, so this binding
		// must have delivered a value before the hint side is painted.
		ui.getLocalizer().bind("_UI_Ingame_ShowOwnAgent", x -> text = x.split("\n"));
		ShouldShow = shouldShow.Getter;
		setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		JPanel clicker = new JPanel();
		clicker.setOpaque(false);
		clicker.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		clicker.addMouseListener(new MouseAdapter()
		{
			@Override public void mousePressed(MouseEvent e)
			{
				setShouldShow(!ShouldShow.get());
				MediaLib.playClick();
			}
		});
		add(clicker);
	}
	
	@Override public boolean tick()
	{
		if (ShouldShow.get())
		{
			if (_progress >= TURNAROUND_SPEED)
				return false;
			++_progress;
		}
		else // !ShouldShow
		{
			if (_progress <= 0)
				return false;
			--_progress;
		}
		Container c = getParent();
		if (c != null)
			c.repaint();
		return true;
	}
	
	public void init()
	{
		setShouldShow(false);
		_progress = 0;
	}
	
	private void setShouldShow(boolean b) { shouldShow.set(b); uif.addTickable(this); }
	private final UserInterface uif;
	private final MyBoolObservable shouldShow = new MyBoolObservable(false);
	private int _progress;
	
	public void setAgent(AgentColor agent, boolean show)
	{
		agentImg = (agent == null)
			? null
			: agent.Card;
		setShouldShow(show);
		// Jumps straight to the end state: show true sets 50 so the image appears at once, and
		// false sets 0.
		_progress = show ? TURNAROUND_SPEED : 0;
	}
	private BufferedImage agentImg;
	private String[] text;
	
	@Override protected void paintComponent(Graphics graphics)
	{
		Graphics2D g = (Graphics2D)graphics;
		
		// Worked values: _progress 0 gives pct 0, so the hint is drawn unchanged; 25 gives pct 1,
		// so the hint is squeezed to zero width; 40 gives about 1.884, which becomes the image
		// side with pct 0.116; 50 gives 2, which becomes 0, so the image is drawn unchanged.
		double pct = 2 * Misc.smootherstep(_progress / (float)TURNAROUND_SPEED);
		boolean frontSide = pct > 1;
		if (frontSide)
			pct = 2 - pct;
		
		// Transformations
		AffineTransform transform = g.getTransform(); // save transform for later use
		if (pct > 0)
		{
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			// Scaling and rotation pivot on the point 100,75, the middle of the 200 by 150 area in
			// which the hint text is centered.
			g.translate(100, 75);
			g.scale(1 - pct, 1 - pct * 0.2);
			g.rotate(pct);
			g.translate(-100, -75);
		}
		
		// Render
		if (!frontSide)
		{
			// display the localized hint text
			g.setColor(Color.WHITE);
			g.setFont(MediaLib.fontLabel);
			int lineCount = text.length;
			// Centers the lines at 23-pixel spacing: three lines start at -23 and two start at
			// -11, because integer division truncates toward zero.
			int offset = -23 * (lineCount - 1) / 2;
			for (int i = 0; i < lineCount; ++i)
				MiscAWT.drawShadowedCenteredString(text[i], 0, offset + i * 23, 200, 150, g);
		}
		else
		{
			// display image
			g.drawImage(agentImg, 0, 0, null);
		}
		
		// Restore transformations
		g.setTransform(transform);
	}
	
}
