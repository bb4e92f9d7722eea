/*
 * Writable side of an Observable: readers get Getter, and writes go through it, with setAndUpdate
 * notifying even when the value is equal.
 */
package com.bellavio.helpers.binding;

public class MyObservable<T>
{
	public final Observable<T> Getter = new Observable<>();

	public MyObservable(T initValue)
	{
		set(initValue);
	}

	public MyObservable()
	{
	}

	public void set(T value)
	{
		set(value, false);
	}
	
	public void set(T value, boolean force)
	{
		Getter.set(value, force);
	}

	public void setAndUpdate(T value)
	{
		set(value, true);
	}
}
