/*
 * Checked IOException subtype carrying a message and optionally a cause, so code that catches
 * IOException also catches it.
 */
package com.bellavio.helpers.game;

import java.io.IOException;

public class MapLoadException extends IOException
{
	private static final long serialVersionUID = 1L;
	
	public MapLoadException(final String details)
	{
		super(details);
	}
	
	public MapLoadException(final String details, final Throwable cause)
	{
		super(details, cause);
	}
}
