/*
 * Growable int array in which Array holds the storage and Count the used prefix; reset must run
 * before add, because Array starts null.
 */
package com.bellavio.helpers.game;

import com.bellavio.helpers.Misc;

import java.util.Arrays;

public final class IntList
{
	public int[] Array;
	public int Count;
	
	public void reset(final int size)
	{
		this.Count = 0;
		this.Array = size == 0 ? Misc.EMPTYINTS : new int[size];
	}
	
	public void ensureSize(final int size)
	{
		// Grows to exactly size, so repeated adds on a full list copy the whole array each time.
		if (this.Array.length < size)
			this.Array = Arrays.copyOf(this.Array, size);
	}
	
	public void add(final int value)
	{
		this.ensureSize(this.Count + 1);
		this.Array[this.Count] = value;
		this.Count++;
	}
	
	public int get(final int i) { return this.Array[i]; }
	
	public void clear() { this.Count = 0; }
	
	public boolean isEmpty() { return this.Count == 0; }
	
	public int[] copy() { return Arrays.copyOf(this.Array, this.Count); }
}
