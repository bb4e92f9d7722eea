/*
 * Visits every array element exactly once: step n, for n from 1 to the length, maps to index (n +
 * offset) % length, mirrored when backwards. reuse and reset rewind one instance without
 * allocating a new one.
 */
package com.bellavio.helpers.game;

import com.bellavio.helpers.Misc;

import java.util.Iterator;

/**
 * Iterates once over all elements of an array, starting at a random offset
 * and going in a random direction.
 */
public final class RandomIterator<T> implements Iterator<T>
{
	private int _iC;
	private int _offset;
	private int _i;
	
	private T[] _values;
	private boolean _backwards;
	
	public RandomIterator(final T[] values)
	{
		this(values, Misc.getRandomInt(values.length), Misc.randomBool());
	}
	
	public RandomIterator(final T[] values, final int offset, final boolean backwards)
	{
		this.reuse(values, offset, backwards);
	}
	
	public void reuse(final T[] values)
	{
		this.reuse(values, Misc.getRandomInt(values.length), Misc.randomBool());
	}
	
	public void reuse(final T[] values, final int offset, final boolean backwards)
	{
		this._values = values;
		this._iC = this._values.length;
		this.reset(offset, backwards);
	}
	
	public void reset()
	{
		this.reset(Misc.getRandomInt(this._values.length), Misc.randomBool());
	}
	
	public void reset(final int offset, final boolean backwards)
	{
		this._offset = offset;
		this._backwards = backwards;
		this._i = 0;
	}
	
	@Override
	public boolean hasNext() { return this._i < this._iC; }
	
	@Override
	public T next()
	{
		this._i++;
		// Example with 3 values and offset 0: forward gives indices 1, 2, 0, and backwards maps
		// them to 1, 0, 2.
		final int index = (this._i + this._offset) % this._iC;
		return this._values[this._backwards ? this._iC - index - 1 : index];
	}
}
