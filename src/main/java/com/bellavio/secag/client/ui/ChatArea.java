/*
 * Read-only HTML chat log drawn over the textured BGPanel background. A transparent editor pane
 * sits inside a scroll pane that fills the panel, and each setText call replaces the whole content
 * and scrolls to the bottom.
 */
package com.bellavio.secag.client.ui;

import com.bellavio.helpers.ui.awt.AntialiasedEditorPane;
import com.bellavio.helpers.ui.awt.MiscAWT;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

public class ChatArea extends BGPanel
{
	private static final long serialVersionUID = 1L;
	
	private final JEditorPane editorPane;
	private final JScrollPane scrollPane;
	
	// Constructor
	public ChatArea(int x, int y, int w, int h)
	{
		super();
		setBounds(x, y, w, h);
		// A null layout keeps the scroll pane at the explicit bounds set below, which match the
		// panel size passed in.
		setLayout(null);
		editorPane = new AntialiasedEditorPane("text/html", "");
		// Makes the HTML view use the component's font and foreground instead of its own defaults.
		editorPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		editorPane.setFont(MediaLib.fontChat);
		editorPane.setEditable(false);
		// The pane, the scroll pane and the viewport are transparent so the panel's background
		// patch shows behind the text.
		editorPane.setOpaque(false);
		editorPane.setForeground(Color.BLACK);
		editorPane.setBackground(Color.WHITE);
		scrollPane = new JScrollPane(editorPane);
		scrollPane.setOpaque(false);
		scrollPane.getViewport().setOpaque(false);
		scrollPane.setBounds(0, 0, w, h);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setBorder(BorderFactory.createLineBorder(Color.BLACK, 2));
		add(scrollPane);
	}
	@Override public void setOpaque(boolean op)
	{
		super.setOpaque(op);
		// The children are touched only after the constructor has assigned them, because setOpaque
		// can be called while those final fields are still null.
		if (scrollPane != null)
		{
			editorPane.setOpaque(op);
			scrollPane.setOpaque(op);
			scrollPane.getViewport().setOpaque(op);
		}
	}
	
	public void setText(String text)
	{
		editorPane.setText(text);
		scrollDown();
		revalidate();
		repaint();
	}
	public void scrollDown()
	{
		MiscAWT.scrollDownContent(editorPane);
	}
	
}
