package com.bellavio.helpers.ui.awt;

import com.bellavio.helpers.Misc;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Shows one of an array of choices between left and right buttons that step through them.
 */
public class GameSpinner<T> extends JPanel {
	private static final long serialVersionUID = 1L;

	private final GameButton buttonLeft, buttonRight;
	private final JLabel label;

	private int choice;
	private T[] choices;

	/**
	 * inited guards overrides called by the JPanel super constructor before the fields exist.
	 */
	private boolean enabled, inited;

	/**
	 * An array of action listeners.
	 */
	private ActionListener[] als = new ActionListener[0];

	/**
	 * Initializes a spinner.
	 *
	 * @param choices
	 *            An array of choices that are allowed
	 * @param idxDefaultChoice
	 *            The index of the initially selected choice
	 */
	public GameSpinner(T[] choices, int idxDefaultChoice) {
		// Set first, but buttons are still null until assigned below; setEnabled or setFont calls
		// before then would fail.
		inited = true;
		enabled = true;

		setLayout(null);
		this.choices = choices;

		setBorder(BorderFactory.createLoweredBevelBorder());

		ActionListener al = new MyActionListener();

		buttonLeft = createButton(true);
		buttonLeft.setText("<");
		buttonLeft.addActionListener(al);
		add(buttonLeft);

		buttonRight = createButton(false);
		buttonRight.setText(">");
		buttonRight.addActionListener(al);
		add(buttonRight);

		label = createLabel();
		label.setHorizontalAlignment(SwingConstants.CENTER);
		add(label);

		setChoices(choices, idxDefaultChoice);
	}

	public GameSpinner(int x, int y, int width, int height, T[] choices) {
		this(x, y, width, height, choices, null, 0);
	}

	public GameSpinner(int x, int y, int w, int h, T[] choices, Font font, int choice) {
		this(choices, choice);
		if (font != null) {
			setFont(font);
		}
		setChoice(choice);
		setBounds(x, y, w, h);
	}

	@Override
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		// Buttons are square, sized to the shorter side; the label fills the gap between them.
		final int minWidth = width < height ? width : height;
		buttonLeft.setBounds(0, 0, minWidth, height);
		buttonRight.setBounds(width - minWidth, 0, minWidth, height);
		// Example: 200x30 gives buttons 30 wide and a 140-wide label; it is clamped to 0 when the
		// width is under twice the height.
		label.setBounds(minWidth, 0, Math.max(0, width - height * 2), height);
	}

	protected GameButton createButton(boolean left) {
		return new GameButton();
	}

	protected JLabel createLabel() {
		return new AntialiasedLabel();
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (inited) {
        	checkButtons();
		}
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Returns the selected choice's index.
	 *
	 * @return The index
	 */
	public int getChoiceIndex() {
		return choice;
	}

	/**
	 * Returns the current choice.
	 *
	 * @return The choice
	 */
	public T getCurrentChoice() {
		// Throws for an empty array, while getValue returns null in that case.
		return choices[choice];
	}

	/**
	 * Sets the list of choices.
	 *
	 * @param newChoices
	 *            The new list of choices
	 * @param newChoice
	 *            The new choice
	 */
	public void setChoices(T[] newChoices, int newChoice) {
		Misc.notNull(newChoices);
		// The index is clamped into range; for an empty array it becomes -1.
		if (newChoice < 0) {
			newChoice = 0;
		} else if (newChoice >= (newChoices.length)) {
			newChoice = newChoices.length - 1;
		}

		choices = newChoices;
		choice = newChoice;
		checkButtons();
	}

	/**
	 * Sets the selected choice.
	 *
	 * @param choice
	 *            The index of the choice that should be selected
	 */
	public void setChoice(int choice) {
		if (choice < 0) {
			choice = 0;
		}
		if (choice >= choices.length) {
			choice = choices.length - 1;
		}
		this.choice = choice;
		checkButtons();
	}

	public boolean setValue(T value) {
		if (choices != null) {
			for (int i = 0; i < choices.length; i++) {
				// Matches by equals, first match wins; a null element here throws.
				if (choices[i].equals (value)) {
					setChoice(i);
					return true;
				}
			}
			return false;
		}
		return false;
	}

	public T getValue() {
    	return choices.length == 0
    			? null : choices[choice];
    }

	/**
	 * Starts an event.
	 *
	 * @param rightButton
	 *            True if the right button was pressed, False if not
	 */
	public void doClick (boolean rightButton) {
		int iC = als.length;
		for (int i = 0; i < iC; i++) {
			als[i].actionPerformed(	
					new ActionEvent(
							this,
							ActionEvent.ACTION_PERFORMED,
							rightButton ? "buttonLeft" : "buttonRight"));
		}
	}

	/**
	 * Adds an action listener.
	 *
	 * @param al
	 *            The action listener to be added
	 */
	public void addActionListener(ActionListener al) {
		int iC = als.length;
		ActionListener[] temp = new ActionListener[iC + 1];
		for (int i = 0; i < iC; i++) {
			temp[i] = als[i];
		}
		temp[iC] = al;
		als = temp;
	}

	/**
	 * Checks and sets which buttons should be enabled.
	 */
	private void checkButtons() {
		buttonLeft.setEnabled (enabled);
		buttonRight.setEnabled (enabled);
		label.setEnabled (enabled);

		if (enabled) {
			// At either end the matching button is disabled; for a single choice both are.
			if (choice == 0) {
				buttonLeft.setEnabled (false);
			} else {
				buttonLeft.setEnabled (true);
			}

			if (choice == choices.length - 1) {
				buttonRight.setEnabled (false);
			} else {
				buttonRight.setEnabled (true);
			}
		}

		// For an empty array this shows "?" instead of indexing.
		label.setText (choices.length > 0
				? choices[choice].toString()
						: "?");
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		if (inited) {
			buttonLeft.setFont(font);
			buttonRight.setFont(font);

			label.setFont(font);
		}
	}

	private class MyActionListener implements ActionListener {

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			GameButton source = (GameButton) e.getSource();
			if (source == buttonLeft) {
				// Index changes go through checkButtons afterwards, which refreshes the label and
				// buttons.
				if (choice > 0) {
					choice--;
				}
				doClick(false);
			} else if (source == buttonRight) {
				if (choice < choices.length - 1) {
					choice++;
				}
				doClick(true);
			}

			checkButtons();
		}
	}

}
