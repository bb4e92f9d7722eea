/*
 * Replaces the contents of a window or panel with a read-only, scrollable text area that shows an
 * error message. The static show overloads build the text from a Throwable through
 * Misc.printException, in one overload behind a fixed header and the app name. Every overload ends
 * in show(Container, String), which swaps the container's children for a new ErrorScreen. The text
 * area has a right-click menu offering copy and select-all.
 */
package com.bellavio.helpers.ui.awt;

import com.bellavio.helpers.Misc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.RootPaneContainer;

public class ErrorScreen extends JPanel {
	private static final long serialVersionUID = 1L;
	private JTextArea textBug;
	private JScrollPane scrollerBug;

	public static void showAndDump(Container container, Throwable error, String appName) {
		// Also prints the stack trace to standard error before the screen is shown.
		error.printStackTrace();
		show(container, error, appName);
	}

	public static void show(Container container, Throwable error, String appName) {
		show(container, "An unexpected error occured!\nPlease report this to the creator of the program!\n\n" + appName + "\n" + Misc.printException(error));
	}

	public static void show(Container container, Throwable error) {
		show(container, Misc.printException(error));
	}

	public static void show(Container container, String text) {
		ErrorScreen screen = new ErrorScreen();
		screen.setText(text);

		// Top-level containers hold their components in a content pane, so that pane is the one
		// that gets cleared and filled.
		if (container instanceof RootPaneContainer) {
			RootPaneContainer frame = (RootPaneContainer) container;
			// show the window first, then fill its content pane
			container.setVisible(true);
			container = frame.getContentPane();
		}

		container.removeAll();
		container.setLayout(new BorderLayout());
		container.add(screen, BorderLayout.CENTER);

		// onInit runs after the screen is added, as a hook for subclasses; the default does
		// nothing.
		screen.onInit();
		// revalidate and repaint are needed because the children of a container that may already
		// be on screen have changed.
		container.revalidate();
		container.repaint();
	}

	public ErrorScreen() {
		setLayout(new BorderLayout());
		setBackground(Color.WHITE);

		textBug = new JTextArea();
		JPopupMenu popup = new JPopupMenu();
		// Reuses the text area's built-in editor actions from its ActionMap instead of writing new
		// ones.
		popup.add(textBug.getActionMap().get("copy-to-clipboard"));
		popup.add(textBug.getActionMap().get("select-all"));
		textBug.setComponentPopupMenu(popup);

		textBug.setEditable(false);

		scrollerBug = new JScrollPane(textBug);
		add (scrollerBug, BorderLayout.CENTER);
	}

	public void setText(String text) {
		textBug.setText(text);
	}

	public void onInit() {
		;
	}

}
