/*
 * Draws a clickable panel button showing a text label or a centered image, and notifies listeners
 * when it is activated. Mouse and key handlers update the shared isInButton and isClicked flags.
 * setState then recolors the text, border and background from those flags and the enabled state. A
 * button is activated by a left-button release inside it after a press, or by Enter while it has
 * focus. Both paths go through onClick, which subclasses can override, to doClick, which sends one
 * ActionEvent to each registered listener in order.
 */
package com.bellavio.helpers.ui.awt;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.ui.ActionableUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class GameButton extends JPanel implements ActionableUI {
	private static final long serialVersionUID = 1L;
	/**
	 * isInButton records whether the pointer was last seen inside the bounds, and isClicked
	 * whether a press is held; the pressed look needs both.
	 */
	protected boolean isInButton, isClicked;
	protected JLabel label;
	protected final List<ActionListener> actionListeners = new ArrayList<>();

	/**
	 * When non-null, _img replaces the label; imgX and imgY are its centered top-left corner,
	 * recomputed by setImage and doLayout.
	 */
	protected Image _img;
	protected int imgX, imgY, imgW, imgH;

	protected static final Font fontButton = new Font("Verdana", Font.PLAIN, 20);
	protected static final Color DISABLEDBACKGROUND = new Color(70, 70, 70);
	protected static final Color NEWBACKGROUND = new Color(100, 100, 100);
	protected static final Color DISABLED = new Color(100, 100, 100);

	protected Color colorBG, colorBGDisabled,colorBGDown, colorText, colorTextDisabled,
			colorTextDown, colorImageDisabled;

	protected Border borderUp, borderDown;

	public GameButton(int x, int y, int width, int height, String text) {
		this();
		setText(text);
		setBounds(x, y, width, height);
	}

	public GameButton(String text) {
		this();
		setText(text);
	}

	public GameButton() {
		super(new BorderLayout());

		// Focusable so that the key listener below can receive Enter.
		setFocusable(true);

		borderUp = BorderFactory.createRaisedBevelBorder();
		borderDown = BorderFactory.createLoweredBevelBorder();

		colorBG = Color.LIGHT_GRAY;
		colorBGDisabled = DISABLEDBACKGROUND;
		colorBGDown = NEWBACKGROUND;
		colorText = Color.BLACK;
		colorTextDisabled = DISABLED;
		colorTextDown = Color.BLACK;
		// makeImageBG reads colorTextDisabled, so it must run after that color is assigned or it
		// throws NullPointerException.
		makeImageBG();

		label = createLabel();
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setFont(fontButton);
		label.setForeground(Color.BLACK);
		if (_img != null) {
			label.setVisible(false);
			imgW = _img.getWidth(null);
			imgH = _img.getHeight(null);
		}
		add(label, BorderLayout.CENTER);

		MyMouseListener ml = new MyMouseListener();
		addMouseListener(ml);
		addMouseMotionListener(ml);
		addKeyListener (new KeyAdapter() {
			/* (non-Javadoc)
			 * @see java.awt.event.KeyAdapter#keyPressed(java.awt.event.KeyEvent)
			 */
			@Override
			public void keyPressed(KeyEvent e) {
				if (isEnabled()
						&& e.getKeyCode () == KeyEvent.VK_ENTER) {
					onClick();
				}
			}
		});

		// Applies the first colors and border; label must already exist because setState writes to
		// it.
		setState();
	}

	protected JLabel createLabel() {
		return new AntialiasedLabel();
	}

	protected void onHover() {
	}

	protected void onClick() {
		doClick();
	}

	public void setImage(Image img) {
		_img = img;

		// Hides the label while an image is set. Centering uses the current size: a 100x40 button
		// with a 32x32 image gives imgX 34 and imgY 4, and doLayout recomputes these once the size
		// changes.
		label.setVisible(img == null);
		if (img != null) {
			imgW = img.getWidth(null);
			imgH = img.getHeight(null);
			imgX = (getWidth() - imgW) / 2;
			imgY = (getHeight() - imgH) / 2;
		}
	}

	@Override
	public void doLayout() {
		super.doLayout();
		// Recenters after each layout pass so the image stays centered on resize; the values go
		// unused while _img is null.
		imgX = (getWidth() - imgW) / 2;
		imgY = (getHeight() - imgH) / 2;
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		Graphics2D g = (Graphics2D) graphics;
		MiscAWT.setAA(g);

		super.paintComponent(g);

		if (_img != null) {
			g.drawImage(_img, imgX, imgY, null);

			// Dims a disabled image by painting the translucent colorImageDisabled over its
			// rectangle.
			if (!isEnabled()) {
				g.setColor(colorImageDisabled);
				g.fillRect (imgX, imgY, imgW, imgH);
			}
		}
	}

	public void setText(String text) {
		label.setText(text);
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		// setFont can be called by the JPanel constructor while look-and-feel defaults are
		// installed, before label is assigned.
		if(label!=null)
			label.setFont(font);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Recolors at once so the look follows the new enabled state.
		setState();
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		setState();
	}

	@Override
	public IDisposable addOnAction(Runnable action) {
        // The disposer removes this exact wrapper instance, so each registration undoes only
        // itself.
        ActionListener al = evt -> action.run();
		addActionListener(al);
		return () -> removeActionListener(al);
	}

	public void addActionListener(ActionListener al) {
		actionListeners.add(al);
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		// Clears press and hover when the button is removed from its parent, so it does not come
		// back showing the pressed look.
		isInButton = false;
		isClicked = false;
		setState();
    }

	public void removeActionListener(ActionListener al) {
		actionListeners.remove(al);
	}

	protected void setState() {
		if( isEnabled() ) {
			// Dragging out while the button is held shows the up look until the pointer returns.
			if (isClicked && isInButton) {
				label.setForeground(colorTextDown);
				setBorder(borderDown);
				setBackground(colorBGDown);
			} else {
				label.setForeground(colorText);
				setBorder(borderUp);
				setBackground(colorBG);
			}
		} else {
			label.setForeground(colorTextDisabled);
			setBorder(borderUp);
			setBackground(colorBGDisabled);
		}
	}

	protected void makeImageBG() {
		// Keeps the RGB of the disabled text color with alpha 100 of 255, which with the defaults
		// gives (100,100,100,100).
		colorImageDisabled = new Color(
				colorTextDisabled.getRed(),
				colorTextDisabled.getGreen(),
				colorTextDisabled.getBlue(),
				100);
	}

	public void doClick() {
		// With no listeners, no event is built or sent.
		if (actionListeners.isEmpty()) {
			return;
		}
		final int id = ActionEvent.ACTION_PERFORMED;
		final String command = "click2";
		// One event object with command "click2" is shared by every listener.
		ActionEvent e = new ActionEvent(this, id, command);
		// The live list is iterated, so a listener that adds or removes listeners during dispatch
		// makes the ArrayList iterator throw ConcurrentModificationException.
		for (ActionListener al : actionListeners)
			al.actionPerformed(e);
	}

	protected void doTLA() {
		MiscAWT.repaintWindow(this);
	}

	private class MyMouseListener implements MouseListener, MouseMotionListener {
		MyMouseListener() {
			;
		}

		@Override
		public void mousePressed(MouseEvent e) {
			// Any mouse button updates hover, but only the left button arms a click.
			isInButton = isInside(e.getPoint());
			if (e.getButton() == MouseEvent.BUTTON1) {
				isClicked = true;
			}
			setState();
			doTLA();
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			isInButton = isInside(e.getPoint());
			if (e.getButton() == MouseEvent.BUTTON1) {
				// Fires only when the press was armed, the release lands inside, and the button is
				// enabled and visible; releasing outside cancels the click.
				if (isClicked && isInButton && isEnabled() && isVisible()) {
					onClick();
				}
				isClicked = false;
			}
			setState();
			doTLA();
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			;
		}

		@Override
		public void mouseEntered (MouseEvent e) {
			if (isEnabled()) {
				onHover();
			}
			isInButton = isInside(e.getPoint());
			setState();
			doTLA();
		}

		@Override
		public void mouseExited(MouseEvent e) {
			isInButton = isInside(e.getPoint());
			setState();
			doTLA();
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			// A drag means a button is held, so the pressed look returns when the pointer comes
			// back inside.
			isClicked = true;
			isInButton = isInside(e.getPoint());
			setState();
			doTLA();
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			// Plain movement means no button is held, which clears any leftover press state.
			isClicked = false;
			isInButton = isInside(e.getPoint());
			setState();
			doTLA();
		}
	}

	public void resetOMOEffect() {
		isInButton = false;
		isClicked = false;
		setState();
	}

	private boolean isInside(Point p) {
		// Uses component coordinates with left and top inclusive and right and bottom exclusive:
		// on a 100-wide button x=99 is inside and x=100 is outside.
		if (p.x >= 0 && p.y >= 0
				&& p.x < getWidth() && p.y < getHeight()) {
			return true;
		} else {
			return false;
		}
	}
}
