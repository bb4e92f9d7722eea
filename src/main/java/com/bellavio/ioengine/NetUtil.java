/*
 * Static range and equality checks that turn bad received values into AppProtocolException instead
 * of returning them.
 */
package com.bellavio.ioengine;

import java.util.ArrayList;

public final class NetUtil
{
	private NetUtil()
	{
	}

	public static int range(int num, int max) throws AppProtocolException
	{
		return range(num, 0, max);
	}
	/**
	 * Both bounds are inclusive, so range(5, 0, 5) passes.
	 */
	public static int range(int num, int min, int max) throws AppProtocolException
	{
		if (num < min || num > max)
			throw new AppProtocolException("Number " + num + " not in range " + min + " to " + max);
		return num;
	}

	/**
	 * The upper bound is excluded: max 3 allows 0..2, and max 0 rejects every number.
	 */
	public static int rangeExclusive(int num, int max) throws AppProtocolException
	{
		return range(num, 0, max - 1);
	}

	public static <T> T ensureValue(T[] values, int index) throws AppProtocolException
	{
		return values[rangeExclusive(index, values.length)];
	}

	public static <T> T ensureValue(ArrayList<T> values, int index) throws AppProtocolException
	{
		return values.get(rangeExclusive(index, values.size()));
	}

	/**
	 * A null mine throws NullPointerException from equals.
	 */
	public static <T> void  ensureValue(T mine, T servers, String name) throws AppProtocolException
	{
		if (!mine.equals(servers))
			throw new AppProtocolException(name + " does not match (client:\u00a0" + mine + "  server:\u00a0" + servers + ")");
	}
}
