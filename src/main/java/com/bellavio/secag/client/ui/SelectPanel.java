/*
 * A toggle tile with a centred, translated label. Each mouse press plays a click and flips the
 * selected flag, whatever the enabled state. It then fires the listeners with the "clicked"
 * command and repaints. Mouse enter and exit set a hover flag that adds a yellow tint. The setFont
 * and setBounds overrides keep the label the full size of the tile and in its font.
 */
package com.bellavio.secag.client.ui;

import com.bellavio.helpers.localizer.ILocalizer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;

public class SelectPanel extends BGPanel
{
	private static final long serialVersionUID = 1L;
	private static final Color COLOR_SELECTED = new Color(100, 100, 255, 150);
	private static final Color COLOR_OMO = new Color(255, 255, 100, 50);
	private final CenterLabel label;
	private ActionListener[] actionListeners = new ActionListener[0];
	private boolean selected, omo;

	public SelectPanel(ILocalizer translator, String text, int x, int y, int w, int h)
	{
		super(null);
		
		label = new CenterLabel(translator, text, 0, 0, w, h);
		label.setFont(MediaLib.fontInputSmall);
		add(label);
		// setSelected only stores the flag and repaints, so it never fires listeners.
		setSelected(false);
		
		setBounds(x, y, w, h);
		setBorder(BorderFactory.createLineBorder(Color.BLACK, 2));
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				MediaLib.playClick();
				// Toggled before fireAction, so listeners calling isSelected get the new state.
				selected = !selected;
				fireAction();
				repaint();
			}
			
			@Override
			public void mouseEntered(MouseEvent e)
			{
				omo = true;
				repaint();
			}
			
			@Override
			public void mouseExited(MouseEvent e)
			{
				omo = false;
				repaint();
			}
		});
	}
	
	protected void fireAction()
	{
		// One event object is shared by all listeners.
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "clicked");
		
		for(ActionListener actionListener : actionListeners)
		{
			actionListener.actionPerformed(e);
		}
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
		repaint();
	}
	
	public boolean isSelected()
	{
		return selected;
	}
	
	/**
	 * Only repaints; the flag itself is left unchanged.
	 */
	protected void checkSelected()
	{
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		if (selected)
		{
			g.setColor(COLOR_SELECTED);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		// The hover tint is drawn over the selection tint, so a selected, hovered tile shows both.
		if (omo)
		{
			g.setColor(COLOR_OMO);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
	}
	
	@Override
	public void setFont(Font font)
	{
		super.setFont(font);
		// These overrides can run during the superclass constructor, before label is assigned, so
		// the null check is needed.
		if (label != null)
			label.setFont(font);
	}
	
	@Override
	public void setBounds(int x, int y, int w, int h)
	{
		super.setBounds(x, y, w, h);
		if (label != null)
			label.setBounds(0, 0, w, h);
	}
	
	public void addActionListener(ActionListener actionListener)
	{
		// Copy to a list and back to a new array; duplicates are kept and each copy is called.
		List<ActionListener> list = new ArrayList<>(Arrays.asList(actionListeners));
		list.add(actionListener);
		actionListeners = list.toArray(new ActionListener[list.size()]);
	}
}
