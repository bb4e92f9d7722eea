/*
 * Value list that writes each element's own getIndex() result, so reads round-trip only when that
 * number equals the element's position in the array.
 */
package com.bellavio.ioengine;

import com.bellavio.helpers.game.IIndexable;

public final class IndexList<T extends IIndexable> extends ValueList<T>
{
	public IndexList(T[] values)
	{
		super(values);
	}

	@Override protected int getIndex(T obj)
	{
		return obj.getIndex();
	}
}
