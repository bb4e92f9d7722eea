/*
 * Draws a square checkbox panel that toggles on a mouse press and tells listeners after each
 * change. The checked and enabled flags are kept in this class. paintComponent reads both to
 * choose the fill colors and to decide whether to draw the inner marker. Listeners are kept in an
 * array that is copied and grown on each add, and every event goes to all of them in the order
 * they were added.
 */
package com.bellavio.helpers.ui.awt;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class GameCheckbox extends JPanel {
	private static final long serialVersionUID = 1L;
	private boolean checked;
	/**
	 * setEnabled stores its value only in this field and leaves Component's own enabled state
	 * alone, so isEnabled() does not reflect it.
	 */
	private boolean enabled = true;

	/**
	 * An array of action listeners.
	 */
	private ActionListener[] als;

	private static final Color COLOR_DISABLED_BG = new Color(200, 200, 200);
	private static final Color COLOR_DISABLED_MARKER = new Color(100, 100, 100);

	/**
	 * Initializes a CheckButton
	 * 
	 * @param x
	 *            The x-coordinate
	 * @param y
	 *            The y-coordinate
	 * @param width
	 *            The button's width
	 * @param height
	 *            The button's height
	 * @param startChecked
	 *            Whether the checkbox should be checked from the beginning
	 */

	public GameCheckbox(int x, int y, int width, int height, boolean startChecked) {
		setBounds(x, y, width, height);

		als = new ActionListener[0];

		final Border borderDown = BorderFactory.createLoweredBevelBorder();
		setBorder(borderDown);
		// Null layout, since the panel has no children and paints everything itself.
		setLayout(null);

		addMouseListener(new MouseAdapter() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.
			 * MouseEvent)
			 */
			@Override
			public void mousePressed(MouseEvent e) {
				// Toggles and repaints before notifying, so listeners read the new isChecked
				// value; a disabled box ignores presses.
				if (enabled) {
					checked = !checked;
					repaint();
					doClick (true);
				}
			}
		});
		// Set directly, so the starting state fires no event.
		checked = startChecked;

		setBackground(Color.WHITE);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// No repaint happens here, so the grey look shows on the next paint.
		this.enabled = enabled;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked (boolean checked) {
		// Changes made in code repaint but notify no listeners; sendEvt does that.
		this.checked = checked;
		repaint();
	}

	public void addActionListener(ActionListener al) {
		// Copies into an array one slot larger; adding the same listener twice makes it receive
		// each event twice.
		int iC = als.length;
		ActionListener[] temp = new ActionListener[iC + 1];
		for (int i = 0; i < iC; i++) {
			temp[i] = als[i];
		}
		temp[iC] = al;
		als = temp;
	}

	public void sendEvt() {
		// Notifies with command "nosound" instead of the "click3" used by a mouse toggle.
		doClick(false);
	}

	public void doClick (boolean sound) {
		int iC = als.length;
		for (int i = 0; i < iC; i++) {
			// Each listener gets a new event, so no two listeners share an instance.
			als[i].actionPerformed(
					new ActionEvent (	this,
							ActionEvent.ACTION_PERFORMED,
							sound ? "click3" : "nosound"));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
	 */
	@Override
	protected void paintComponent (Graphics g) {
		int width = getWidth(), height = getHeight();
		// The marker is inset by a quarter of each side: a 20x20 box gets a 10x10 square from 5 to
		// 15.
		int disX = width / 4, disY = height / 4;

		g.setColor(enabled ? Color.WHITE : COLOR_DISABLED_BG);
		g.fillRect(0, 0, width, height);

		if (checked) {
			g.setColor(enabled ? Color.BLACK : COLOR_DISABLED_MARKER);
			g.fillRect (	disX, disY,	width - 2 * disX, height
					- 2 * disY);
		}
	}
}
