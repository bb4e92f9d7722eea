/*
 * Argument check that rejects null through Misc.notNull and rejects objects whose exists() is
 * false, returning the object otherwise.
 */
package com.bellavio.helpers.game;

import com.bellavio.helpers.Misc;

public final class MiscObj
{
	private MiscObj() {}
	
	public static <T extends Handleable> T notNullExists(final T obj)
	{
		Misc.notNull(obj);
		
		if (!obj.exists())
			throw new IllegalArgumentException("argument obj does not exist: '" + obj + "'");
		
		return obj;
	}
}
