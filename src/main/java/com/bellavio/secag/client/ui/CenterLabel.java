/*
 * Builds a black label in the shared label font, centered vertically, with a small empty border.
 * It can also be placed at given bounds or kept in sync with a localized text; the localizing
 * constructors keep the binding handle so that dispose can release it.
 */
package com.bellavio.secag.client.ui;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.localizer.ILocalizer;
import com.bellavio.helpers.ui.awt.AntialiasedLabel;

import java.awt.Color;

import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class CenterLabel extends AntialiasedLabel implements IDisposable
{
	
	private static final long serialVersionUID = 1L;
	/**
	 * One immutable border instance is shared by all labels.
	 */
	private static final Border DefaultBorder = new EmptyBorder(2, 2, 2, 2);
	
	public CenterLabel()
	{
		this(SwingConstants.CENTER);
	}
	public CenterLabel(int align)
	{
		super();
		setForeground(Color.BLACK);
		setFont(MediaLib.fontLabel);
		setVerticalAlignment(SwingConstants.CENTER);
		setHorizontalAlignment(align);
		setBorder(DefaultBorder);
	}
	public CenterLabel(int x, int y, int w, int h)
	{
		this(x, y, w, h, SwingConstants.CENTER);
	}
	public CenterLabel(int x, int y, int w, int h, int align)
	{
		this(align);
		setBounds(x, y, w, h);
	}
	
	private IDisposable translation;
	public CenterLabel(ILocalizer translator, String text, int x, int y, int w, int h)
	{
		this(translator, text, x, y, w, h, SwingConstants.CENTER);
	}
	public CenterLabel(ILocalizer translator, String text, int x, int y, int w, int h, int align)
	{
		this(x, y, w, h, align);
		// The localizer calls setText with the translation of the key text, and the returned
		// handle is kept for dispose.
		translation = translator.bind(text, this::setText);
	}
	@Override public void dispose()
	{
		// Clearing the field makes a second dispose a no-op; labels built without a translator
		// have nothing to release.
		if (translation != null)
			{ translation.dispose(); translation = null; }
	}
	
}
