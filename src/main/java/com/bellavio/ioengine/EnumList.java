package com.bellavio.ioengine;

/**Specific listing of all the defined constants of an enumeration.*/
public final class EnumList<T extends Enum<T>> extends ValueList<T>
{
	public EnumList(T[] values)
	{
		super(values);
	}

	/**
	 * Wire index is the enum's ordinal, so reordering constants changes the encoding.
	 */
	@Override protected int getIndex(T obj)
	{
		return obj.ordinal();
	}
}
