/*
 * Typed by its class argument; construction stores nothing and the class has no other members.
 */
package com.bellavio.ioengine;

public final class BitSerializer<T>
{
	public BitSerializer(Class<T> clazz)
	{
	}
}
