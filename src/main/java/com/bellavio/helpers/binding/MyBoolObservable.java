/*
 * Writable side of a BoolObservable: readers get Getter, set fires only on change, and
 * setAndUpdate fires even for an equal value.
 */
package com.bellavio.helpers.binding;

public class MyBoolObservable
{
	public final BoolObservable Getter = new BoolObservable();
	
	public MyBoolObservable(boolean initValue)
	{
		set(initValue);
	}
	
	public MyBoolObservable()
	{
	}
	
	public void set(boolean value)
	{
		Getter.set(value, false);
	}
	
	public void setAndUpdate(boolean value)
	{
		Getter.set(value, true);
	}
}
