/*
 * Maps the values of a fixed array to bit-packed indices; the nullable forms shift indices up by
 * one so 0 means null, and subclasses say how a value finds its index.
 */
package com.bellavio.ioengine;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MiscLINQ;
import com.bellavio.helpers.io.BitDataInput;
import com.bellavio.helpers.io.BitDataOutput;

import java.io.IOException;

/**Listing of a value provider, which is only accessible with a unique ID.*/
public abstract class ValueList<T>
{
	private final T[] _values;
	private final int _numBitsNotNull;
	private final int _numBitsNullable;

	public ValueList(T[] values)
	{
		_values = values;
		// Bit length of the array size, so 6 values need 3 bits; the nullable width counts one
		// more code.
		_numBitsNotNull = 32 - Integer.numberOfLeadingZeros(_values.length);
		_numBitsNullable = 32 - Integer.numberOfLeadingZeros(_values.length + 1);
	}

	public T readNotNull(BitDataInput in) throws IOException
	{
		final var index = in.readBits(_numBitsNotNull);
		return NetUtil.ensureValue(_values, index);
	}

	public T readNullable(BitDataInput in) throws IOException
	{
		// Raw 0 gives null and raw k gives _values[k - 1], range-checked.
		final var index = in.readBits(_numBitsNullable);
		return Indexable.getFromIndexNullable(_values, index);
	}

	public void writeNotNull(BitDataOutput out, T value) throws IOException
	{
		// The index written must match the value's array position, because reads look values up by
		// position.
		final int index = getIndex(value);
		out.writeBits(index, _numBitsNotNull);
	}


	public void writeNullable(BitDataOutput out, T value) throws IOException
	{
		final int index = value == null ? 0 : getIndex(value) + 1;
		out.writeBits(index, _numBitsNullable);
	}

	public T getNotNull(int index) throws AppProtocolException
	{
		if (index < 0 || index >= _values.length)
			throw new AppProtocolException("Unknown index '" + index + "' (" + getTypeName() + ")");
		return _values[index];
	}


	/**
	 * Accepts 0..length, where 0 means null, matching the nullable wire encoding.
	 */
	public T getNullable(int index) throws AppProtocolException
	{
		if (index < 0 || index > _values.length)
			throw new AppProtocolException("Unknown index '" + index + "' (" + getTypeName() + ")");
		return index == 0 ? null : _values[index - 1];
	}

	protected abstract int getIndex(T obj);

	protected String getTypeName()
	{
		// Names the type after the first non-null value, or "?" when there is none.
		T value = MiscLINQ.firstOrDefault(_values, x -> x != null);
		if (value == null)
			return "?";
		return Misc.getClassName(value);
	}
}
