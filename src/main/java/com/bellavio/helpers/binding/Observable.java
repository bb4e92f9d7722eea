/*
 * Holds a value of any type and fires Changed with the new value when it differs, which bind and
 * await build on.
 */
package com.bellavio.helpers.binding;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.event.ArgEvent;
import com.bellavio.helpers.event.ArgEventSource;

import java.util.function.Consumer;
import java.util.function.Predicate;

public class Observable<T> extends BaseObservable<Consumer<T>, Predicate<T>, ArgEventSource<T>, ArgEvent<T>>
{
	private T value;

	void set(T val, boolean forceUpdate)
	{
		// Values match if they are the same reference or equals says so: setting "a" over an equal
		// "a" fires nothing, while null over "a", or "a" over null, fires.
		if (forceUpdate || val != value && (val == null || !val.equals(value)))
		{
			value = val;
			if (source.isUsed())
				source.fire(val);
		}
	}
	
	public Binding<T> bind(Consumer<T> consumer)
	{
		return new Binding<>(this, consumer);
	}

	@Override
	protected ArgEventSource<T> createEventSource()
	{
		return new ArgEventSource<>();
	}

	@Override
	protected IDisposable createChangedHandler(Runnable run)
	{
		return Changed.registerHandler(x -> run.run());
	}

	@Override
	protected boolean test(Predicate<T> checker)
	{
		return checker.test(value);
	}
	
	public T get()
	{
		return value;
	}
}
