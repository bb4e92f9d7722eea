/*
 * Base for objects that carry a settable index, with helpers for a nullable encoding where 0 means
 * null and index i is sent as i + 1.
 */
package com.bellavio.ioengine;

import com.bellavio.helpers.game.IIndexable;

public abstract class Indexable implements IIndexable
{
	private int _index;

	public void setIndex(int index)
	{
		_index = index;
	}

	@Override
	public int getIndex()
	{
		return _index;
	}

	/**
	 * Example: null gives 0, and index 4 gives 5.
	 */
	public static int getIndexNullable(IIndexable indexable)
	{
		return indexable == null ? 0 : (indexable.getIndex() + 1);
	}
	/**
	 * Reverses getIndexNullable: 0 gives null, 5 gives array[4], and an index past the array
	 * throws AppProtocolException.
	 */
	public static <T> T getFromIndexNullable(T[] array, int index) throws AppProtocolException
	{
		return index == 0 ? null : NetUtil.ensureValue(array, index - 1);
	}
}
