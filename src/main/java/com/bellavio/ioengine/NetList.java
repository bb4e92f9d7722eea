/*
 * Bit-packs plain integer indices below a fixed count, optionally nullable, using the smallest
 * width that holds the count; reads are range-checked while writes are not.
 */
package com.bellavio.ioengine;

import com.bellavio.helpers.io.BitDataInput;
import com.bellavio.helpers.io.BitDataOutput;

import java.io.IOException;

public final class NetList
{
	private final int _count;
	private final int _numBitsNotNull;
	private final int _numBitsNullable;

	public NetList(int count)
	{
		_count = count;
		// Bit length of the count: a count of 5 needs 3 bits.
		_numBitsNotNull = 32 - Integer.numberOfLeadingZeros(count);
		// One extra code for null: a count of 7 becomes 8, which needs 4 bits.
		_numBitsNullable = 32 - Integer.numberOfLeadingZeros(count + 1);
	}

	public int readNotNull(BitDataInput in) throws IOException
	{
		final var index = in.readBits(_numBitsNotNull);
		return NetUtil.rangeExclusive(index, _count);
	}

	public int readNullable(BitDataInput in) throws IOException
	{
		// Raw 0 stands for null and becomes -1; any other raw k means index k - 1.
		final var index = in.readBits(_numBitsNullable) - 1;
		if (index == -1)
			return -1;
		return NetUtil.rangeExclusive(index, _count);
	}

	public void writeNotNull(BitDataOutput out, int value) throws IOException
	{
		out.writeBits(value, _numBitsNotNull);
	}

	public void writeNullable(BitDataOutput out, int value) throws IOException
	{
		// Null, passed as -1, is written as 0.
		out.writeBits(value + 1, _numBitsNullable);
	}

	public int isInRangeNotNull(int index) throws AppProtocolException
	{
		if (index < 0 || index >= _count)
			throw new AppProtocolException("Not in range '" + index + "'");
		return index;
	}

	/**
	 * Also accepts -1 as the null index.
	 */
	public int isInRangeNullable(int index) throws AppProtocolException
	{
		if (index < -1 || index >= _count)
			throw new AppProtocolException("Not in range '" + index + "'");
		return index;
	}
}
